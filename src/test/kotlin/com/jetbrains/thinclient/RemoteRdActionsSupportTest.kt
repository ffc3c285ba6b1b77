/*
 * Checks how frontend action ids are kept apart from host actions that have the same name. The
 * models are published as about to be registered. After that, duplicated actions get an id with
 * "_on_host" appended and map back to the backend id, and other actions keep their id. The
 * presentation decorator then adds " (on host)" to a duplicated action's text only once, and
 * leaves other actions' text unchanged.
 */
package com.jetbrains.thinclient

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ActionBehaviourSpecificationModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rdclient.actions.cwm.FrontendActionRegistrationListener
import com.jetbrains.rdclient.actions.cwm.FrontendPresentationDecorator
import com.jetbrains.rdclient.services.RdActionsSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RemoteRdActionsSupportTest {
  @Test
  fun `host actions that the frontend also has get their own id and are marked as the host's`() {
    val client = TestClient()
    client.project()
    // A model counts as duplicated either by its isDuplicated flag or by a Duplicated remote
    // behaviour; Find uses neither.
    val models = listOf(
      ActionBaseModel("Commit", PresentationModel("Commit"), isDuplicated = true),
      ActionBaseModel("Run", PresentationModel("Run"), remoteBehaviour = ActionBehaviourSpecificationModel.Duplicated),
      ActionBaseModel("Find", PresentationModel("Find")),
    )
    // Published on the EDT before the lookups below, which depend on the ids this sets up.
    client.onEdt { application.messageBus.syncPublisher(FrontendActionRegistrationListener.TOPIC).beforeActionRegistration(models) }

    val support = RdActionsSupport.instance
    assertEquals(listOf("Commit_on_host", "Run_on_host", "Find"), models.map { support.getFrontendActionId(it.actionId) })
    assertEquals("Commit", support.getBackendActionId("Commit_on_host"))
    assertEquals("Find", support.getBackendActionId("Find"))

    val event = AnActionEvent(DataContext { null }, Presentation("Commit"), "MainMenu")
    // Decorating twice must still give the suffix only once, not "Commit (on host) (on host)".
    FrontendPresentationDecorator.decorate("Commit", null, event)
    FrontendPresentationDecorator.decorate("Commit", null, event)
    assertEquals("Commit (on host)", event.presentation.text)
    val local = AnActionEvent(DataContext { null }, Presentation("Find"), "MainMenu")
    FrontendPresentationDecorator.decorate("Find", null, local)
    assertEquals("Find", local.presentation.text)
    client.stop()
  }
}
