/*
 * Checks the editor experience survey. Running its action shows a notification whose single action
 * expires the notification and opens the survey page in a browser. The survey's extra condition
 * waits for a minimum time and then a quiet period. It is false whenever the registry disables the
 * survey, even though the time service still says it is time.
 */
package com.jetbrains.thinclient.feedback

import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

class EditorExperienceSurveyTest {
  @Test
  fun `the survey asks by a notification whose action opens the survey's page`() {
    val client = TestClient()
    client.project()
    val shown = CopyOnWriteArrayList<Notification>()
    // The client's app is the parent disposable, so the subscription ends when the app is
    // disposed.
    client.client.app.messageBus.connect(client.client.app).subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) {
        shown.add(notification)
      }
    })
    // The survey action is run by its id through the console.
    client.onEdt { standin.Console(client.client, System.out).runAction("ShowEditorExperienceSurvey") }
    val notification = waitFor { shown.firstOrNull { it.groupId == "EditorExperienceSurvey" } }
    assertEquals("How do you like editing in remote development?", notification.content)
    val respond = notification.actions.single()
    assertEquals("Take the Survey", respond.templatePresentation.text)
    // The data context answers only Notification.KEY, with this notification, so the action can
    // find the notification it belongs to.
    val context = DataContext { if (it == Notification.KEY.name) notification else null }
    client.onEdt { respond.actionPerformed(AnActionEvent(context, respond.templatePresentation.clone(), "Notification")) }
    assertTrue(notification.isExpired)
    // The browser launcher here records the URLs it was asked to open, so the survey page can be
    // looked for by name.
    assertTrue(BrowserLauncher.getInstance().opened.any { it.contains("RemDev-experience-survey") })
    client.stop()
  }

  @Test
  fun `the survey waits a quiet while after the minimum time, and never asks when the registry turns it off`() {
    val client = TestClient()
    val project = client.project()
    val config = EditorExperienceSurveyConfig()
    // With a minimum time of 1 set, the check is still false right after the client starts.
    Registry.get("remoteDev.editor.experience.survey.min.time.before.trigger").setValue("1")
    assertFalse(config.checkExtraConditionSatisfied(project))
    // Past the minimum time (here none), the first check starts the quiet timer (3 s); a check after it has run says yes.
    Registry.get("remoteDev.editor.experience.survey.min.time.before.trigger").setValue("0")
    assertFalse(config.checkExtraConditionSatisfied(project))
    // 3.5 seconds outlasts the 3-second quiet timer started by the previous check.
    Thread.sleep(3500)
    assertTrue(config.checkExtraConditionSatisfied(project))
    Registry.get("remoteDev.editor.experience.survey.enabled").setValue("false")
    // Once the registry disables the survey, the check is false even though the quiet period has
    // passed.
    assertFalse(config.checkExtraConditionSatisfied(project))
    // TimeService still reports that it is time, so the registry switch acts in the config's
    // check, not in the time service.
    assertTrue(project.service<TimeService>().itsTimeToSurvey())
    client.stop()
  }
}
