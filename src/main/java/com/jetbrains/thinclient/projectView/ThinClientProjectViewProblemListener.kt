/*
 * Whenever problems appear in or disappear from any file, this tells the project's
 * ThinClientProjectViewHost that the problem count changed, and the file itself is not passed on.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.problems.ProblemListener

internal class ThinClientProjectViewProblemListener(private val project: Project) : ProblemListener {
  override fun problemsAppeared(file: VirtualFile) {
    ThinClientProjectViewHost.getInstance(project).problemsCountChanged()
  }

  override fun problemsDisappeared(file: VirtualFile) {
    ThinClientProjectViewHost.getInstance(project).problemsCountChanged()
  }
}
