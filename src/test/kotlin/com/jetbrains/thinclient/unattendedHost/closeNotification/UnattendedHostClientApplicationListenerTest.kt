/*
 * Checks the exit confirmation that a host can customise during a control session. The host sets
 * the dialog's title, message and two button texts. Closing the project shows that dialog and
 * reports the chosen button to the backend. Only the exit button closes the project and records
 * the quit as confirmed.
 */
package com.jetbrains.thinclient.unattendedHost.closeNotification

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogAnswer
import com.intellij.openapi.ui.Messages
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UnattendedHostClientApplicationListenerTest {
  /**
   * Runs the CloseProject action with a data context that gives only the project.
   */
  private fun closeProject(client: TestClient, project: Project) = client.onEdt {
    val event = AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }, Presentation(), "test")
    ActionManager.getInstance().getAction("CloseProject")!!.actionPerformed(event)
  }

  @Test
  fun `closing asks as the host set, and only a button that exits closes the project`() {
    val client = TestClient()
    val project = client.project()
    client.onEdt {
      client.backend.unattended.openControlSession()
      // Sets the dialog's title, message, exit button and stay button. The answers below refer to
      // these button texts.
      client.backend.unattended.customizeExit("Leave?", "The host keeps running.", "Exit", "Stay")
    }
    // The queued answer clicks the stay button of the next dialog.
    Messages.answers.add(DialogAnswer("Stay"))
    closeProject(client, project)
    assertEquals("Stay", client.backend.unattended.exitChoice)
    // After Stay the project stays open, and it is the only open project.
    assertEquals(listOf(project), ProjectManager.getInstance().openProjects.toList())

    Messages.answers.add(DialogAnswer("Exit"))
    closeProject(client, project)
    assertEquals("Exit", client.backend.unattended.exitChoice)
    // Closing runs asynchronously after Exit, so this waits until no project is open.
    waitFor { ProjectManager.getInstance().openProjects.isEmpty().takeIf { it } }
    assertTrue(UnattendedHostClientApplicationListener.isQuitConfirmed())
    client.stop()
  }
}
