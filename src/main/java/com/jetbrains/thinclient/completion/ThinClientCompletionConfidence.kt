package com.jetbrains.thinclient.completion

import com.intellij.codeInsight.completion.CompletionConfidence
import com.intellij.codeInsight.completion.NewRdCompletionSupport
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.ThreeState

/**
 * Vetoes the completion autopopup unless the frontend RD completion model is on for this editor,
 * in which case the other confidences decide.
 */
class ThinClientCompletionConfidence : CompletionConfidence() {
  override fun shouldSkipAutopopup(editor: Editor, contextElement: PsiElement, psiFile: PsiFile, offset: Int): ThreeState {
    // if the new completion model is used, leave the decision to other confidences
    // otherwise, skip the autopopup
    return NewRdCompletionSupport.isFrontendRdCompletionOn(editor).let { newModelInUse ->
      if (newModelInUse) {
        return@let ThreeState.UNSURE
      } else {
        ThreeState.YES
      }
    }
  }
}
