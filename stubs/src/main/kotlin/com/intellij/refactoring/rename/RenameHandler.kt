// Stand-in for the host platform's rename handlers: a handler says whether it renames in a data
// context and does the renaming, from an editor or for elements.
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface RenameHandler {
  fun isRenaming(dataContext: DataContext): Boolean
  fun invoke(project: Project, editor: Editor?, file: PsiFile?, dataContext: DataContext?)
  fun invoke(project: Project, elements: Array<out PsiElement>, dataContext: DataContext?)
}
