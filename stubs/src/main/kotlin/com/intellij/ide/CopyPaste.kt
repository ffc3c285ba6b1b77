// Stand-in for the host platform's clipboards: the IDE's copy-paste manager of the current client
// (an application service that the descriptor names), and the clipboard of the system, which here,
// headless, is a clipboard of this process.
package com.intellij.ide

import com.intellij.openapi.components.service
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.Transferable

abstract class ClientCopyPasteManager {
  fun interface ContentChangedListener {
    fun contentChanged(oldTransferable: Transferable?, newTransferable: Transferable?)
  }

  abstract fun setContents(content: Transferable)

  abstract fun getContents(): Transferable?

  abstract fun addContentChangedListener(listener: ContentChangedListener)

  companion object {
    @JvmStatic
    fun getCurrentInstance(): ClientCopyPasteManager = service()
  }
}

class ClipboardSynchronizer private constructor() {
  private val clipboard = Clipboard("system")

  /** What the system clipboard holds, or null. */
  val contents: Transferable? get() = clipboard.getContents(this)

  fun setContent(content: Transferable) = clipboard.setContents(content, null)

  companion object {
    private val instance = ClipboardSynchronizer()

    @JvmStatic
    fun getInstance(): ClipboardSynchronizer = instance
  }
}
