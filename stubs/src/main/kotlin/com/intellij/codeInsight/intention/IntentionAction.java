// Stand-in for the host platform's intention actions (the entries of the Alt+Enter menu).
package com.intellij.codeInsight.intention;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public interface IntentionAction {
  String getText();

  String getFamilyName();

  boolean isAvailable(Project project, Editor editor, PsiFile psiFile);

  void invoke(Project project, Editor editor, PsiFile psiFile);

  boolean startInWriteAction();

  /** What the action would change, shown beside the menu; empty when it cannot tell. */
  default IntentionPreviewInfo generatePreview(Project project, Editor editor, PsiFile psiFile) {
    // Always EMPTY here; the platform's default previews write actions as a diff.
    return IntentionPreviewInfo.EMPTY;
  }
}
