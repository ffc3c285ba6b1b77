/*
 * Sends rename requests from the platform's rename machinery to the backend. Both public invoke
 * overloads ignore their project, element, editor and file arguments and pass only the data
 * context to a private helper. The helper wraps that context in an action event and asks the
 * backend to run its RenameElement action. isRenaming defers to isAvailableOnDataContext, which
 * subclasses override to limit when this handler takes the rename.
 */
package com.jetbrains.rdclient.actions.impl

import com.intellij.CommonBundle
import com.intellij.ide.TitledHandler
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.refactoring.rename.RenameHandler
import com.jetbrains.rdclient.actions.base.backendActionPerformed

open class BackendRenameHandler : RenameHandler, TitledHandler {
  companion object {
    private val logger = Logger.getInstance(BackendRenameHandler::class.java)
  }

  override fun isRenaming(dataContext: DataContext): Boolean {
    return isAvailableOnDataContext(dataContext)
  }

  override fun invoke(project: Project, elements: Array<out PsiElement>, dataContext: DataContext?) {
    logger.info("Executing backend Rename with some odd context (toolwindows)")
    invoke(dataContext)
  }

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?, dataContext: DataContext?) {
    logger.info("Executing backend Rename")
    invoke(dataContext)
  }

  private fun invoke(dataContext: DataContext?) {
    // With no data context there is nothing to build the event from, so the rename is dropped
    // without any message.
    if (dataContext == null) return
    // The event carries only the given data context, and its place is a fixed placeholder string.
    val anActionEvent = AnActionEvent.createFromDataContext("unknown", null, dataContext)
    backendActionPerformed("RenameElement", anActionEvent)
  }

  /**
   * Returns true by default, so the base handler accepts every rename it is asked about.
   */
  open fun isAvailableOnDataContext(dataContext: DataContext) : Boolean {
    return true
  }

  override fun getActionTitle(): String {
    return CommonBundle.message("action.text.rename")
  }
}
