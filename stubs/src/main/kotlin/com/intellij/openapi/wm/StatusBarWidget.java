// Stand-in for the host platform's status-bar widget: an id, and either a presentation (text, icon
// or one of several values) that the bar shows, or a component of its own (CustomStatusBarWidget).
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.util.Consumer;
import java.awt.event.MouseEvent;
import javax.swing.Icon;

public interface StatusBarWidget extends Disposable {
  String ID();

  default void install(StatusBar statusBar) {}

  default WidgetPresentation getPresentation() { return null; }

  @Override
  default void dispose() {}

  interface WidgetPresentation {
    String getTooltipText();

    default String getShortcutText() { return null; }

    Consumer<MouseEvent> getClickConsumer();
  }

  interface TextPresentation extends WidgetPresentation {
    String getText();

    float getAlignment();
  }

  interface IconPresentation extends WidgetPresentation {
    Icon getIcon();
  }

  interface MultipleTextValuesPresentation extends WidgetPresentation {
    /** Null when the values are chosen elsewhere. */
    ListPopup getPopup();

    String getSelectedValue();

    default Icon getIcon() { return null; }
  }
}
