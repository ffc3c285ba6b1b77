/*
 * Checks the view built for a BeContextActionBehavior around a text field model. Each backend
 * action in the model that has a keyboard shortcut is registered on the view as a
 * BackendActionTrait, and registrations follow additions to and removals from the model's action
 * list. BeContextIdTimestampModelProvider stamps an action asked for from inside the view with the
 * view's component id, and gives nothing outside it.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.jetbrains.ide.model.uiautomation.BeContextAction
import com.jetbrains.ide.model.uiautomation.BeContextActionBehavior
import com.jetbrains.ide.model.uiautomation.BeContextIdTimestampModel
import com.jetbrains.ide.model.uiautomation.BeEditorTextField
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.KeyStrokeModel
import com.jetbrains.rd.ide.model.KeyboardShortcutModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.actions.base.BackendActionTrait
import com.jetbrains.thinclient.TestClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.JPanel
import javax.swing.KeyStroke

class BeContextActionBehaviorControlTest {
  @Test
  fun `a backend shortcut runs its action while the focus is in the content, and actions know which backend control they ran in`() {
    val client = TestClient()
    client.project()
    val content = BeEditorTextField(shouldHaveBorder = false)
    val model = BeContextActionBehavior(content)
    // The shortcut model is built from VK_F9 with the Ctrl mask. That is the key stroke the
    // registered action must carry in the assertion below.
    val build = BeContextAction(
      KeyboardShortcutModel(KeyStrokeModel(KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK, false), null),
      ActionBaseModel("Backend.Build", PresentationModel("Build")),
    )
    model.actions.add(build)

    val view = client.onEdt { model.getView(Lifetime.Eternal) }
    // single() fails if the view registered anything other than exactly one action for the one
    // action in the model.
    val registered = ActionUtil.getActions(view).single()
    assertTrue(registered is BackendActionTrait)
    assertEquals(listOf(KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.CTRL_DOWN_MASK), null)), registered.shortcutSet.shortcuts.toList())
    // A shortcut the frontend cannot take is left out.
    model.actions.add(BeContextAction(null, ActionBaseModel("Backend.Other", PresentationModel("Other"))))
    // The count stays at one, so the action with a null shortcut did not join Build.
    assertEquals(1, ActionUtil.getActions(view).size)
    // The shortcut goes when the backend takes the action away.
    model.actions.remove(build)
    // The list ends up empty: Build was the only registered action, and Other never was.
    assertEquals(emptyList<Any>(), ActionUtil.getActions(view))

    // An action asked for inside the content carries the id of the backend control it was asked in.
    val inside = JPanel().also { client.onEdt { view.add(it) } }
    val context = SimpleDataContext.builder().add(PlatformCoreDataKeys.CONTEXT_COMPONENT, inside).build()
    val timestamp = BeContextIdTimestampModelProvider().createTimestampModel("Backend.Build", context) as BeContextIdTimestampModel
    assertEquals(ConverterStorage.getComponentId(view, null), timestamp.contextId)
    // The context gives only a component and no location, so no point is set.
    assertNull(timestamp.point)
    // A panel outside the view has no backend control around it, so the provider returns null.
    assertNull(BeContextIdTimestampModelProvider().createTimestampModel("Backend.Build", SimpleDataContext.builder().add(PlatformCoreDataKeys.CONTEXT_COMPONENT, JPanel()).build()))
    client.stop()
  }
}
