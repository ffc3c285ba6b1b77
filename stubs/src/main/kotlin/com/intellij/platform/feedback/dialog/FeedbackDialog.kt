// Stand-in for the host platform's feedback dialogs: headless, a dialog is never shown.
package com.intellij.platform.feedback.dialog

import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock

abstract class CommonBlockBasedFeedbackDialogWithEmail(protected val project: Project?, protected val forTest: Boolean) {
  protected open val myFeedbackJsonVersion: Int = 1
  protected abstract val myFeedbackReportId: String
  protected abstract val myTitle: String
  protected abstract val myBlocks: List<FeedbackBlock>

  protected fun init() {}

  /**
   * Returns false without showing anything; the platform's dialog blocks until closed and returns
   * true only when closed with OK.
   */
  fun showAndGet(): Boolean = false
}
