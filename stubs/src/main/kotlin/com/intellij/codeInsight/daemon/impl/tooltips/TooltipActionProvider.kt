// Stand-in for the host platform's action of an error tooltip: the first provider (the descriptor's
// "daemon.tooltipActionProvider" extensions) that gives one for the highlight info.
package com.intellij.codeInsight.daemon.impl.tooltips

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.TooltipAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

interface TooltipActionProvider {
  fun getTooltipAction(info: HighlightInfo, editor: Editor, psiFile: PsiFile): TooltipAction?

  companion object {
    private val EP_NAME = ExtensionPointName<TooltipActionProvider>("com.intellij.daemon.tooltipActionProvider")

    /** The action the error tooltip of the info offers. */
    @JvmStatic
    fun calcTooltipAction(info: HighlightInfo, editor: Editor, psiFile: PsiFile): TooltipAction? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.getTooltipAction(info, editor, psiFile) }
  }
}
