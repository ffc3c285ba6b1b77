/*
 * Finds the documentation target that a rendered doc comment belongs to. It asks the project's
 * IdeDocumentationTargetProvider for inline-doc targets just past the comment and keeps the first
 * one, or null.
 */
package com.jetbrains.rdclient.quickDoc.mixproj

import com.intellij.codeInsight.documentation.render.DocRenderItem
import com.intellij.codeInsight.documentation.render.InlineDocumentationFinder
import com.intellij.lang.documentation.ide.IdeDocumentationTargetProvider
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.psi.util.PsiEditorUtil
import com.intellij.util.text.CharArrayUtil

private class MixingProjectingInlineDocumentationFinder : InlineDocumentationFinder {
  override fun getInlineDocumentationTarget(item: DocRenderItem): DocumentationTarget? {
    if (!item.highlighter.isValid) return null

    // Skips spaces, tabs and line breaks after the comment's end. A comment ending at offset 10
    // and followed by "\n  fun" yields offset 13, where the declaration starts.
    val declarationOffset =
      CharArrayUtil.shiftForward(item.highlighter.document.text, item.highlighter.endOffset, " \t\r\n")

    val project = item.editor.project ?: return null
    return IdeDocumentationTargetProvider.getInstance(project)
      .documentationTargetsForInlineDoc(item.editor, PsiEditorUtil.getPsiFile(item.editor), declarationOffset).firstOrNull()
  }
}
