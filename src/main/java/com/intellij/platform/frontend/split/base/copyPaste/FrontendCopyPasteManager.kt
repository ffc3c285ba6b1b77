package com.intellij.platform.frontend.split.base.copyPaste

import com.intellij.ide.ClientCopyPasteManager
import com.intellij.ide.ClipboardSynchronizer
import com.jetbrains.rd.ide.model.SplitIde
import com.jetbrains.rdserver.clipboard.SplitIdeTransferable
import java.awt.datatransfer.Transferable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The frontend's clipboard: content copied here also goes to the system clipboard, except content
 * from the backend while the backend blocks copying out of it.
 */
class FrontendCopyPasteManager : ClientCopyPasteManager() {
  /**
   * Copy-on-write, so a listener added from another thread while setContents notifies does not
   * disturb the loop.
   */
  private val listeners = CopyOnWriteArrayList<ContentChangedListener>()

  @Volatile
  private var contents: Transferable? = null

  @Volatile
  private var outgoingCopyBlocked = false

  fun blockOutgoingCopy(block: Boolean) {
    outgoingCopyBlocked = block
  }

  override fun setContents(content: Transferable) {
    // Read before the swap, so listeners get the content that was replaced.
    val old = contents
    contents = content
    val fromHost = content is SplitIdeTransferable && content.source == SplitIde.Host
    // Content from the host stays in this clipboard while copying out is blocked, but skips the
    // system clipboard. Any other content always goes through.
    if (!(fromHost && outgoingCopyBlocked)) {
      ClipboardSynchronizer.getInstance().setContent(content)
    }
    // Listeners hear of every change, even one that did not reach the system clipboard.
    listeners.forEach { it.contentChanged(old, content) }
  }

  override fun getContents(): Transferable? = contents

  override fun addContentChangedListener(listener: ContentChangedListener) {
    listeners.add(listener)
  }
}
