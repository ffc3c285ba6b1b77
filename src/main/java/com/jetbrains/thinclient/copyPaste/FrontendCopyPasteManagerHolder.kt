/*
 * Keeps the frontend clipboard and a host-shared ClipboardModel in step in both directions. When
 * the model extension is created, connect publishes the model for its lifetime. Content from the
 * host is applied to the local copy-paste manager, and local clipboard changes are written back to
 * the model. The localUpdate flag stops each direction from echoing the other's write. Before a
 * paste action runs on the backend, syncClipboard pushes the system clipboard unless the model
 * already holds locally produced content.
 */
package com.jetbrains.thinclient.copyPaste

import com.intellij.ide.ClientCopyPasteManager
import com.intellij.ide.ClipboardSynchronizer
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.frontend.split.base.copyPaste.FrontendCopyPasteManager
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.ClipboardModel
import com.jetbrains.rd.ide.model.SplitIde
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rdclient.actions.base.FrontendActionExecutionListener
import com.jetbrains.rdclient.copyPaste.isClipboardPasteAction
import com.jetbrains.rdserver.clipboard.extractClipboardTransferableFromModel
import com.jetbrains.rdserver.clipboard.wrapClipboardTransferableIntoModel
import java.awt.datatransfer.Transferable

@Service(Service.Level.APP)
class FrontendCopyPasteManagerHolder {
    /**
     * Written only by connect's lifetime bracket and null outside a live connection, so every
     * model access uses safe calls.
     */
    @Volatile
    private var model: ClipboardModel? = null
  
    // Set while applying a clipboard change so that it is not echoed back
    private var localUpdate = false

  private fun connect(model: ClipboardModel, lifetime: Lifetime) {
    // bracketIfAlive runs neither action if the lifetime is already terminated; otherwise the
    // model is published now and reset to null when the lifetime ends.
    lifetime.bracketIfAlive(
      { this.model = model },
      { this.model = null })

    val copyPasteManager = ClientCopyPasteManager.getCurrentInstance()
    model.blockOutgoingCopy.advise(lifetime) { (copyPasteManager as? FrontendCopyPasteManager)?.blockOutgoingCopy(it) }
    model.content.adviseNotNull(lifetime) { setContentFromModel(it) }

    // Local changes are sent with internal=true, which syncClipboard reads later to avoid
    // overwriting them.
    copyPasteManager.addContentChangedListener { _, newContent ->
      setContentToModel(newContent, true)
    }
  }

  private fun setContentFromModel(contentModel: ClipboardContent) {
    if (localUpdate) return
    LOG.debug("received content from host")

    val newContent = extractClipboardTransferableFromModel(contentModel, SplitIde.Host)

    require(!localUpdate)
    try {
      // While the flag is set, the content-changed listener's call into setContentToModel returns
      // at once, so host content is not sent back to the host.
      localUpdate = true
      ClientCopyPasteManager.getCurrentInstance().setContents(newContent)
    } finally {
      localUpdate = false
    }
  }

  private fun setContentToModel(transferable: Transferable?, internal: Boolean) {
    if (localUpdate) return
    // A null transferable clears the model content instead of wrapping anything.
    if (transferable == null) {
      LOG.debug("lost clipboard ownership")
      model?.content?.set(null)
      return
    }

    LOG.debug("update content on host")

    val clipboardContent = wrapClipboardTransferableIntoModel(transferable, internal)

    require(!localUpdate)
    try {
      // Guards against the model's own content handler reapplying this value locally through
      // setContentFromModel.
      localUpdate = true
      model?.content?.set(clipboardContent)
    } finally {
      localUpdate = false
    }
  }

  fun syncClipboard() {
    ThreadingAssertions.assertEventDispatchThread()

    LOG.debug("sync requested")
    // Example: after a local copy the value has internal=true and is kept; after host content or
    // an earlier sync it has internal=false, so the system clipboard is read and sent.
    val isPendingContent = model?.content?.value?.internal == true
    if (!isPendingContent) {
      val transferable = ClipboardSynchronizer.getInstance().contents
      setContentToModel(transferable, false)
      LOG.debug("sync performed")
    }
  }

  class ClipboardModelExtListener : RootExtListener<ClipboardModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: ClipboardModel) {
      FrontendCopyPasteManagerHolder.getInstance().connect(model, lifetime)
    }
  }

  class MyActionExecutionListener : FrontendActionExecutionListener {
    override fun beforeActionExecutedOnBackend(frontendActionIds: List<String>) {
      // Only paste actions trigger a sync, so the host has the current clipboard before the paste
      // runs.
      if (frontendActionIds.any { isClipboardPasteAction(it) }) {
        getInstance().syncClipboard()
      }
    }
  }
    
    
    companion object {
    private val LOG = Logger.getInstance(FrontendCopyPasteManager::class.java)
    
    fun getInstance(): FrontendCopyPasteManagerHolder = service()
}
}
