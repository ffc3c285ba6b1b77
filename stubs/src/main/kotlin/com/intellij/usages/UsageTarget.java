// Stand-in for the host platform's targets of a usage search: what the usages are usages of.
package com.intellij.usages;

import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

public interface UsageTarget extends NavigationItem {
  void findUsages();

  void findUsagesInEditor(FileEditor editor);

  void highlightUsages(PsiFile file, Editor editor, boolean clearHighlights);

  boolean isValid();

  boolean isReadOnly();

  VirtualFile[] getFiles();

  void update();
}
