/*
 * Highlights usage ranges that are already known. The constructor copies the given read and write
 * ranges into the base class's lists. There are no targets to find, and target selection only
 * passes the list through.
 */
package com.jetbrains.rdclient.usages

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.Consumer

class FrontendHighlightUsagesHandler(
  readUsages: List<TextRange>,
  writeUsages: List<TextRange>,
  editor: Editor,
  file: PsiFile
) : HighlightUsagesHandlerBase<PsiElement>(editor, file) {

  init {
    myReadUsages.addAll(readUsages)
    myWriteUsages.addAll(writeUsages)
  }

  override fun getTargets(): MutableList<PsiElement> = arrayListOf();
  override fun selectTargets(targets: MutableList<out PsiElement>, selectionConsumer: Consumer<in MutableList<out PsiElement>>) {
    selectionConsumer.consume(targets)
  }

  /**
   * The ranges were filled in at construction, so nothing is left to compute here.
   */
  override fun computeUsages(targets: MutableList<out PsiElement>) {
    // Do nothing
  }
}
