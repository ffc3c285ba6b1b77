/*
 * A project service that keeps one GotoPopupSession for each pair of popup and goto key and makes
 * the session on first request. Each session's lifetime is nested in the service lifetime and ends
 * after its popup is disposed. Ending it removes the map entry, so a later request with the same
 * pair gets a fresh session. The service also maps backend document ids to virtual files through
 * IdeBackend.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdclient.services.IdeBackend

open class GotoHost(private val project: Project) : LifetimedService() {
  /**
   * Entries are removed by the termination handler registered on each session's lifetime.
   */
  private val myPopupMap = HashMap<Pair<Disposable, GotoKey>, GotoPopupSession>()

  fun getSessionForPopup(popup: Disposable, gotoKey: GotoKey): GotoPopupSession {
    return myPopupMap[Pair(popup, gotoKey)] ?: run {
      logger.info("Creating a new session for goto popup ${popup.hashCode()}")
      val lifetimeDef = serviceLifetime.createNested()
      // The session lives until its popup is disposed
      Disposer.register(popup, Disposable {
        // Termination is posted to the UI thread with non-modal state, so it runs only when no
        // modal dialog is showing.
        ApplicationManager.getApplication().invokeLater({ lifetimeDef.terminate() }, ModalityState.nonModal())
      })
      val session = GotoPopupSession(project, lifetimeDef.lifetime, gotoKey)
      myPopupMap.put(Pair(popup, gotoKey), session)
      // This also runs when the service lifetime ends, because the session lifetime is nested in
      // it.
      lifetimeDef.lifetime.onTermination({
        logger.info("Terminating session for goto popup ${popup.hashCode()}")
        myPopupMap.remove(Pair(popup, gotoKey))
      })
      session
    }
  }

  open fun getItemContainingFile(documentId: RdDocumentId): VirtualFile? {
    return IdeBackend.getInstance(project).findVirtualFile(documentId)
  }

  companion object {
    private val logger = Logger.getInstance(GotoHost::class.java)
    /**
     * The !! throws if the service is not registered for the project.
     */
    fun getInstance(project: Project): GotoHost = project.getService(GotoHost::class.java)!!
  }
}
