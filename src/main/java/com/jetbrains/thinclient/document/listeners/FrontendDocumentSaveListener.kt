/*
 * Reacts to remote save notifications for frontend files by recording the saved state on the file
 * inside a read action, then refreshing the file's modified flag on the EDT. When the event has a
 * version stamp, handleSavedVersion compares it with the document version held by the patch-engine
 * synchronizer. Without one, the loaded document's modification stamp is recorded, or the event's
 * own stamp if no document is loaded.
 */
package com.jetbrains.thinclient.document.listeners

import com.intellij.ide.ActivityTracker
import com.intellij.ide.vfs.virtualFile
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.platform.rpc.topics.ApplicationRemoteTopic
import com.intellij.platform.rpc.topics.ApplicationRemoteTopicListener
import com.intellij.platform.split.document.AFTER_DOCUMENT_SAVED
import com.intellij.platform.split.document.DocumentSaveEvent
import com.intellij.platform.split.document.DocumentVersionStamp
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.thinclient.getFrontendAppSessionOrNull
import com.jetbrains.thinclient.document.updateModifiedProperty
import com.jetbrains.thinclient.fs.ThinClientVirtualFile

internal class FrontendDocumentSaveListener : ApplicationRemoteTopicListener<DocumentSaveEvent> {
  override val topic: ApplicationRemoteTopic<DocumentSaveEvent> = AFTER_DOCUMENT_SAVED

  override fun handleEvent(event: DocumentSaveEvent) {
    // Events for files that are not ThinClientVirtualFile are ignored entirely, including the UI
    // refresh below.
    val file = virtualFile(event.fileId) as? ThinClientVirtualFile ?: return

    ApplicationManager.getApplication().runReadAction {
      val savedVersion = event.savedVersion
      if (savedVersion != null) {
        if (handleSavedVersion(file, savedVersion)) return@runReadAction
        // Reached only when handleSavedVersion finds no document, session or patch-engine
        // synchronizer, because every branch of its when returns true.
        file.syncSavedVersion(savedVersion)
        return@runReadAction
      }

      val document = FileDocumentManager.getInstance().getCachedDocument(file)
      if (document != null) {
        file.syncSavedStamp(document.modificationStamp)
      }
      else {
        file.syncSavedStamp(event.documentModificationStamp)
      }
      file.markSavedWhileUnbound()
    }

    // Runs on the EDT after the synchronous read action has recorded the saved state, so the
    // modified flag and actions see it.
    ApplicationManager.getApplication().invokeLater {
      updateModifiedProperty(file)
      ActivityTracker.getInstance().inc()
    }
  }

  private fun handleSavedVersion(file: ThinClientVirtualFile, savedVersion: DocumentVersionStamp): Boolean {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return false
    val session = getFrontendAppSessionOrNull() ?: return false
    val synchronizer = document.getDocumentSynchronizer(session) as? PatchEngineDocumentSynchronizer ?: return false
    val version = synchronizer.version

    return when {
      savedVersion.matches(version) -> {
        file.syncSavedStamp(document.modificationStamp)
        true
      }
      // A local version that is equal or newer but not an exact match records nothing. Saved 5
      // against local 7 is ignored, while saved 9 against local 7 reaches the else branch.
      version.value >= savedVersion.value -> {
        true
      }
      else -> {
        file.syncSavedVersion(savedVersion)
        true
      }
    }
  }

  private fun DocumentVersionStamp.matches(version: RdDocumentVersion): Boolean = value == version.value && hash == version.hash
}
