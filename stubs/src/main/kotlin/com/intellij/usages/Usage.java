// Stand-in for the host platform's usages: a place found by a search, shown in a usage view.
package com.intellij.usages;

import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.pom.Navigatable;

public interface Usage extends Navigatable {
  UsagePresentation getPresentation();

  boolean isValid();

  boolean isReadOnly();

  FileEditorLocation getLocation();

  void selectInEditor();

  void highlightInEditor();
}
