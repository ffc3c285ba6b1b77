// Stand-in for the host platform's copy-paste manager: the clipboard the user copies to and pastes
// from, here the system clipboard of this process (headless).
package com.intellij.openapi.ide

import com.intellij.ide.ClipboardSynchronizer
import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
  val contents: Transferable? get() = ClipboardSynchronizer.getInstance().contents

  fun setContents(content: Transferable) = ClipboardSynchronizer.getInstance().setContent(content)

  companion object {
    private val instance = CopyPasteManager()

    @JvmStatic
    fun getInstance(): CopyPasteManager = instance
  }
}
