/*
 * Checks how a BeEditorImpl model that names an open editor's text control is shown. Its view is
 * the editor's own component, and its settings set the scroll bar policies and the context menu
 * group. Typed keys come back through the model's keyEvent signal. A BeEditorFragment shows a
 * range of the editor's lines, and a BeEditorTextField shows the same editor object.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.editor.ex.EditorEx
import com.jetbrains.ide.model.uiautomation.BeEditorFragment
import com.jetbrains.ide.model.uiautomation.BeEditorImpl
import com.jetbrains.ide.model.uiautomation.BeEditorTextField
import com.jetbrains.ide.model.uiautomation.BeIdeaEditorSettings
import com.jetbrains.ide.model.uiautomation.BeKeyEvent
import com.jetbrains.ide.model.uiautomation.BeKeyEventType
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.customControls.SynchronizedEditorTextField
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.awt.Container
import java.awt.event.KeyEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JTextArea
import javax.swing.ScrollPaneConstants

class EditorImplControlTest {
  @Test
  fun `an editor shown inside backend UI takes the backend's settings, passes keys back, and shows in fragments and text fields`() {
    val client = editorsClient()
    val editor = client.openEditor("Main.kt", "line 0\nline 1\nline 2\n") as EditorEx
    // The model can only name the editor once the editor has a text control id, so the test waits
    // for one.
    val id = waitFor { editor.textControlId }
    val model = BeEditorImpl(id).apply {
      // A hidden horizontal and a visible vertical scroll bar are checked below as the NEVER and
      // ALWAYS scroll bar policies.
      settings.set(BeIdeaEditorSettings(isPaintGutterBackground = false, isOneLineMode = false,
                                        isHorizontalScrollBarVisible = false, isVerticalScrollBarVisible = true))
      // Passing on all key events is what lets the typed key below reach the keyEvent signal.
      transferAllKeyEvents.set(true)
      contextMenuGroupId.set("BackendEditorPopup")
    }
    // A copy-on-write list is used so the signal's handler can add while the test thread reads.
    val keys = CopyOnWriteArrayList<BeKeyEvent>()
    model.keyEvent.advise(Lifetime.Eternal) { keys.add(it) }

    assertSame(editor.component, client.onEdt { model.getView(Lifetime.Eternal) })
    assertEquals(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER, editor.scrollPane.horizontalScrollBarPolicy)
    assertEquals(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, editor.scrollPane.verticalScrollBarPolicy)
    assertEquals("BackendEditorPopup", editor.contextMenuGroupId)
    // The focused content gets the key (headless, nothing has the focus: the event goes to its listeners).
    client.onEdt {
      val content = editor.contentComponent
      val typed = KeyEvent(content, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x')
      content.keyListeners.forEach { it.keyTyped(typed) }
    }
    assertEquals(listOf(BeKeyEventType.Typed to 'x'), keys.map { it.type to it.keyChar })

    val fragment = client.onEdt { BeEditorFragment(model, 1, 2, showFolding = false, showGutter = false).getView(Lifetime.Eternal) }
    assertEquals("line 1\nline 2", ((fragment as Container).getComponent(0) as JTextArea).text)

    val fieldModel = BeEditorTextField(shouldHaveBorder = true)
    val field = client.onEdt { fieldModel.getView(Lifetime.Eternal) } as SynchronizedEditorTextField
    // The editor model is set after the view exists, so the field must take up a later model and
    // show the same editor.
    client.onEdt { fieldModel.editor.set(model) }
    assertSame(editor, field.editor)
    client.stop()
  }
}
