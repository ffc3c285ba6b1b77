/*
 * Writes the PSI tree of the file open in the editor as an indented list of element types, one per
 * line, through the inherited dump helper.
 */
package com.jetbrains.rdclient.internal.markup

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.elementType
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rdclient.editors.getPsiFile

class DumpFrontendPsiAction : DumpAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // The action does nothing unless there is a project, an editor, and a PSI file for that
    // editor.
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val file = editor.getPsiFile() ?: return

    dump(project) { writer ->
      writer.append(file.printAstTypeNamesTree(StringBuilder(), 0).toString())
    }
  }

  /**
   * Walks the tree depth-first, parent before children, and indents each level two more spaces
   * than its parent: the file is at 0, its children at 2, and their children at 4. All calls share
   * one builder, so the whole tree ends up in a single string.
   */
  private fun PsiElement.printAstTypeNamesTree(builder: StringBuilder, indent: Int): StringBuilder {
    builder.append(" ".repeat(indent))
    // A null element type is appended as the text "null".
    builder.append(elementType).append("\n")

    var childNode = firstChild
    while (childNode != null) {
      childNode.printAstTypeNamesTree(builder, indent + 2)
      childNode = childNode.nextSibling
    }
    return builder
  }
}
