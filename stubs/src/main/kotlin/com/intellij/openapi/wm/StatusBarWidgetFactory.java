// Stand-in for the host platform's factories of status-bar widgets (extension point
// "com.intellij.statusBarWidgetFactory"): the widget manager of a project creates the widget of each
// factory that is available there.
package com.intellij.openapi.wm;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public interface StatusBarWidgetFactory {
  ExtensionPointName<StatusBarWidgetFactory> EP_NAME = new ExtensionPointName<>("com.intellij.statusBarWidgetFactory");

  String getId();

  String getDisplayName();

  default boolean isAvailable(Project project) { return true; }

  StatusBarWidget createWidget(Project project);

  default void disposeWidget(StatusBarWidget widget) { widget.dispose(); }
}
