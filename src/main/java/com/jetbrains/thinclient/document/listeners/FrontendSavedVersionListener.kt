/*
 * Watches document changes in remote sessions to settle the saved state of frontend files. For
 * each remote session, this listener is registered with the session's synchronizer listener set
 * for the session's lifetime. Each change's new version is offered to the file, which either
 * accepts it and triggers a modified-flag refresh, or drops a saved version that the change has
 * passed.
 */
package com.jetbrains.thinclient.document.listeners

import com.intellij.ide.ActivityTracker
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.document.DocumentSynchronizerListenersOld
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rdclient.services.RdVirtualFilesProvider
import com.jetbrains.rd.ide.document.DocumentSynchronizerListenerOld
import com.jetbrains.thinclient.document.updateModifiedProperty
import com.jetbrains.thinclient.fs.ThinClientVirtualFile

class FrontendSavedVersionListener : ClientSessionListener, DocumentSynchronizerListenerOld {
  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    if (!session.isRemote) return
    val listeners = DocumentSynchronizerListenersOld.getInstance(session)
    // bracketIfAlive adds the listener only if the lifetime is still alive and removes it when the
    // lifetime ends. Both steps use invokeLater, so the listener set is changed on the EDT.
    lifetime.bracketIfAlive({
      ApplicationManager.getApplication().invokeLater {
        listeners.addListener(this)
      }
    }, {
      ApplicationManager.getApplication().invokeLater {
        listeners.removeListener(this)
      }
    })
  }

  override fun change(change: RdDocumentChange) {
    val file = RdVirtualFilesProvider.getInstance().findVirtualFile(change.documentId) as? ThinClientVirtualFile ?: return

    if (file.tryApplySavedVersionFromPatchEvent(change.newVersion)) {
      updateModifiedProperty(file)
      ActivityTracker.getInstance().inc()
    }
    else {
      file.dropSavedVersionIfSavePassed(change.newVersion)
    }
  }
}
