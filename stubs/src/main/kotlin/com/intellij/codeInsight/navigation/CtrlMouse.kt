// Stand-in for the host platform's ctrl+mouse navigation: an action that tells what ctrl+hovering
// an offset would show (the range to underline and the target's hint).
package com.intellij.codeInsight.navigation

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

interface CtrlMouseAction {
  fun getCtrlMouseData(editor: Editor, file: PsiFile, offset: Int): CtrlMouseData?
}

/** The ranges that ctrl+hover underlines, and the hint shown for them. */
class CtrlMouseData(val ranges: List<TextRange>, val hintText: String?)
