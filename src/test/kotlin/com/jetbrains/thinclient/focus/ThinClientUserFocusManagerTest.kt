/*
 * Checks focus tracking in both directions for a console panel built from an output editor and a
 * command-line editor. Focus is installed as the current keyboard focus manager and announces
 * focus-owner changes by hand, because nothing takes focus in a headless run. Each move is checked
 * against the userFocusModel's currentFocus. A jumpTo fired on the same model must then show up as
 * UserFocusManager's highlighted node.
 */
package com.jetbrains.thinclient.focus

import com.intellij.openapi.editor.EditorFactory
import com.jetbrains.codeWithMe.model.RdConsoleFocusNode
import com.jetbrains.codeWithMe.model.userFocusModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.ui.bindable.views.ThinClientConsoleEditorPanel
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.thinclient.editorsClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.DefaultKeyboardFocusManager
import java.awt.KeyboardFocusManager
import javax.swing.JLabel

/** Job A19: where this user's focus is goes to the backend; the backend's jump is shown here. */
class ThinClientUserFocusManagerTest {
  /** Tells the focus owner as the window system would (headless, nothing takes the focus by itself). */
  private object Focus : DefaultKeyboardFocusManager() {
    /**
     * Fires the "focusOwner" property change with no old owner, so listeners see a new owner
     * although no component actually gains focus.
     */
    fun moveTo(component: Component) = firePropertyChange("focusOwner", null, component)
  }

  @Test
  fun `the focus in a console's command line or output reaches the backend, and a jump from the backend is shown`() {
    // Set before the client is created, so any focus listening the client sets up finds this
    // manager.
    KeyboardFocusManager.setCurrentKeyboardFocusManager(Focus)
    val client = editorsClient()
    val project = client.project()
    val model = client.onEdt { project.frontendProjectSession.protocolModel.userFocusModel }
    client.onEdt {
      val factory = EditorFactory.getInstance()
      val console = ThinClientConsoleEditorPanel(factory.createEditor(factory.createDocument("out"), project), factory.createEditor(factory.createDocument(""), project))
      Focus.moveTo(console.commandEditor.contentComponent)
      // true marks the command line; the output editor is reported as false.
      assertEquals(RdConsoleFocusNode(true), model.currentFocus.value)
      Focus.moveTo(console.editor.contentComponent)
      assertEquals(RdConsoleFocusNode(false), model.currentFocus.value)
      Focus.moveTo(JLabel("elsewhere"))
      // Focus outside the console clears the reported node.
      assertNull(model.currentFocus.value)

      // A jump from the backend is shown as a highlight and does not move the focus.
      model.jumpTo.fire(RdConsoleFocusNode(true))
      assertEquals(RdConsoleFocusNode(true), UserFocusManager.getInstance(project).highlighted)
    }
    client.stop()
  }
}
