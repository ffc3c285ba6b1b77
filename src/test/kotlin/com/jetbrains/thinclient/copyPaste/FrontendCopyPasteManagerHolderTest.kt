/*
 * Sends clipboard content both ways through the backend's ClipboardModel. The host's content
 * reaches both the client's copy-paste manager and the system clipboard. The client's content
 * returns to the host flagged true. Once blockOutgoingCopy is set, new host content reaches only
 * the client manager, and the system clipboard keeps the earlier client text.
 */
package com.jetbrains.thinclient.copyPaste

import com.intellij.ide.ClientCopyPasteManager
import com.intellij.ide.ClipboardSynchronizer
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.ClipboardModel
import com.jetbrains.thinclient.TestClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable

class FrontendCopyPasteManagerHolderTest {
  /**
   * A null Transferable gives null; otherwise the string flavour is read.
   */
  private fun Transferable?.text(): String? = this?.getTransferData(DataFlavor.stringFlavor) as String?

  @Test
  fun `text copied on the host reaches the client's clipboards, text copied on the client reaches the host, and a blocked host keeps its text off the system clipboard`() {
    val client = TestClient()
    client.project()
    // The model must already exist on the protocol; the factory only raises an error.
    val model = client.backend.protocol.getOrCreateExtension(ClipboardModel::class) { error("no clipboard model") }

    client.onEdt { model.content.set(ClipboardContent("from host", false)) }
    assertEquals("from host", ClientCopyPasteManager.getCurrentInstance().getContents().text())
    assertEquals("from host", ClipboardSynchronizer.getInstance().contents.text())

    client.onEdt { ClientCopyPasteManager.getCurrentInstance().setContents(StringSelection("from client")) }
    // Content sent from the client arrives on the host with the flag true; the host's own content
    // was sent with false.
    assertEquals(ClipboardContent("from client", true), model.content.value)

    client.onEdt {
      // The block is set before the new content, so "secret" never reaches the system clipboard.
      model.blockOutgoingCopy.set(true)
      model.content.set(ClipboardContent("secret", false))
    }
    assertEquals("secret", ClientCopyPasteManager.getCurrentInstance().getContents().text())
    assertEquals("from client", ClipboardSynchronizer.getInstance().contents.text())
    client.stop()
  }
}
