package com.jetbrains.thinclient.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.ui.ExperimentalUI
import com.jetbrains.thinclient.TestClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job A28: the Code With Me main group shows in the classic UI and is hidden in the new one. */
class ThinClientCodeWithMeMainGroupTest {
  private val test = TestClient()

  @AfterEach
  fun stop() = test.stop()

  @Test
  fun `the main group is hidden in the new UI`() {
    val group = ActionManager.getInstance().getAction("CodeWithMeMainGroup")!!
    // Each call switches the UI mode before updating the group, so the visibility read back
    // belongs to the mode just set.
    fun visibleInUi(newUi: Boolean): Boolean {
      ExperimentalUI.getInstance().setNewUIInternal(newUi, false)
      val event = AnActionEvent.createFromAnAction(group, null, "MainMenu") { null }
      group.update(event)
      return event.presentation.isVisible
    }

    // The classic UI is checked first and the new UI second, so the group is seen turning from
    // shown to hidden.
    assertEquals(listOf(true, false), listOf(visibleInUi(false), visibleInUi(true)))
  }
}
