/*
 * Per-project service for one backend connection. Subclasses supply the protocol, the solution
 * model and a kind string. The model getters read from the solution, while action-id and
 * virtual-file lookups forward to the deprecated AppLevelIdeBackend. Open members let subclasses
 * adjust completion, auto-import, action routing and synchronous calls.
 */
package com.jetbrains.rdclient.services

import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.ide.model.CodeStructureTreeModel
import com.jetbrains.rd.ide.model.CompletionPresentationModel
import com.jetbrains.rd.ide.model.GotoModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.ToolWindowModel
import com.jetbrains.rd.ide.model.getCodeStructureTreeModel
import com.jetbrains.rd.ide.model.getGotoModel
import com.jetbrains.rd.ide.model.getToolWindowModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.completion.renderCompletionItemByModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.util.idea.callSynchronously

abstract class IdeBackend(val project: Project) : LifetimedService() {
  companion object {
    /**
     * Get the IdeBackend for given project.
     * Logs an error when called for the default project.
     */
    fun getInstance(project: Project): IdeBackend {
      // The error is only logged, so the default project still gets a service resolved and
      // returned.
      if (project.isDefault) {
        logger<IdeBackend>().error("Don't create IdeBackend for default project")
      }
      return project.service()
    }

    /**
     * Same as getInstance, but returns null for the default project.
     */
    fun tryGetInstance(project: Project): IdeBackend? {
      // Checking isDefault first means the default project yields null without reaching the error
      // log in getInstance.
      return if (project.isDefault) null else getInstance(project)
    }
  }

  /**
   * Reads the wire's current connected value once, as a snapshot, without subscribing to changes.
   */
  fun isConnected(): Boolean {
    val wire = protocol.wire
    return wire.connected.value
  }

  abstract val solution: Solution

  abstract val protocol: IProtocol

  abstract val kind: String

  fun getToolWindowModel(): ToolWindowModel = solution.getToolWindowModel()

  fun getGotoModel(): GotoModel = solution.getGotoModel()

  fun getCodeStructureTreeModel(): CodeStructureTreeModel = solution.getCodeStructureTreeModel()

  fun getBackendActionId(frontendActionId: String): String = AppLevelIdeBackend.instance.getBackendActionId(frontendActionId)

  /**
   * By default every action goes to the backend first, whatever the element or id.
   */
  open fun getActionCallStrategy(psiElement: PsiElement, backendActionId: String): ActionCallStrategy = ActionCallStrategy.BackendFirst

  open val useFastUsageValidityCheck get() = false

  open fun isCompletionEnabled(editor: Editor): Boolean = true

  open fun isAutoImportEnabled(editor: Editor): Boolean = true

  open fun useIdeaAltEnterMenu(): Boolean = true

  /**
   * Returns null by default, which is distinct from true or false.
   */
  open fun isEscapeAvailable(): Boolean? = null

  open fun renderCompletionItemDisplayName(displayName: CompletionPresentationModel, presentation: LookupElementPresentation) {
    renderCompletionItemByModel(displayName, presentation)
  }

  fun findVirtualFile(documentId: RdDocumentId): VirtualFile? {
    return AppLevelIdeBackend.instance.findVirtualFile(documentId)
  }

  fun tryCreateVirtualFile(documentId: RdDocumentId): VirtualFile? {
    return AppLevelIdeBackend.instance.tryCreateVirtualFile(documentId)
  }

  /**
   * Runs the call on this backend's protocol, bound to sessionLifetime. The result is nullable, so
   * callers must handle null.
   */
  open fun <TData, TResult> callSynchronously(endpoint: IRdCall<TData, TResult>, data: TData, sessionLifetime: Lifetime): TResult? {
    return endpoint.callSynchronously(data, protocol, sessionLifetime)
  }
}
