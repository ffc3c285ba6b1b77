/*
 * Binds a project to a remote host: the solution comes from project user data, the protocol comes
 * from the project, and every action call is routed to the backend only.
 */
package com.jetbrains.thinclient

import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.connection.FrontendProjectKeys
import com.intellij.psi.PsiElement
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.thinclient.connection.protocol

class RemoteBackend(project: Project) : IdeBackend(project) {

  /**
   * Resolved once on first access, and throws IllegalStateException if the solution key has not
   * been set on the project by then.
   */
  override val solution: Solution by lazy { project.getUserData(FrontendProjectKeys.solutionKey) ?: error("solution is not set") }

  override val protocol: IProtocol get() = project.protocol

  override val kind: String get() = "remote"

  override fun isEscapeAvailable(): Boolean? = false

  override fun getActionCallStrategy(psiElement: PsiElement, backendActionId: String): ActionCallStrategy = ActionCallStrategy.BackendOnly

  override val useFastUsageValidityCheck: Boolean
    get() {
      return true
    }

  companion object {
    fun getInstance(project: Project): RemoteBackend {
      // Throws ClassCastException when the project's backend is not a RemoteBackend.
      return IdeBackend.getInstance(project) as RemoteBackend
    }
  }
}
