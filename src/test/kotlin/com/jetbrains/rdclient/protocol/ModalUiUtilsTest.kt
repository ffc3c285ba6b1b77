/*
 * Checks that when no window can be made for a dialog (a HeadlessException),
 * showProtocolBasedDialog and withPumpProtocol both pass the exception to the caller and leave the
 * dialog disposed and not showing. withPumpProtocol never runs its block in that case. One
 * TestClient serves both cases and is stopped at the end.
 */
package com.jetbrains.rdclient.protocol

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import com.jetbrains.thinclient.TestClient
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.HeadlessException
import javax.swing.JComponent
import javax.swing.JPanel

class ModalUiUtilsTest {
  /**
   * Smallest possible dialog: DialogWrapper expects init() from the constructor, and the center
   * panel is an empty JPanel.
   */
  private class Dialog : DialogWrapper(true) {
    init {
      init()
    }

    override fun createCenterPanel(): JComponent = JPanel()
  }

  @Test
  fun `a dialog that gets no window to pump the protocol under is disposed, and the failure goes to the caller`() {
    val client = TestClient()
    val shown = Dialog()
    assertThrows<HeadlessException> { client.onEdt { shown.showProtocolBasedDialog() } }
    assertTrue(Disposer.isDisposed(shown.disposable))
    assertFalse(shown.isShowing)

    var ran = false
    val other = Dialog()
    assertThrows<HeadlessException> { client.onEdt { other.withPumpProtocol { ran = true } } }
    assertFalse(ran)
    assertTrue(Disposer.isDisposed(other.disposable))
    client.stop()
  }
}
