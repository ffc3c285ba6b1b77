/*
 * Checks that the client's permission host reads write access from the backend's access level map
 * and tells listeners about each change. Levels are stored by name as the ordinal of a file access
 * level. Action access requirements reach the host through the action registration topic. The host
 * keeps them by action id, and they are checked against the current levels.
 */
package com.jetbrains.thinclient.services

import com.intellij.util.application
import com.jetbrains.codeWithMe.model.userPermissionModel
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.ide.model.AccessLevelModel
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ListedAccessRequirementsModel
import com.jetbrains.rd.ide.model.OwnerAccessRequirementsModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rdclient.actions.cwm.FrontendActionRegistrationListener
import com.jetbrains.thinclient.TestClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ThinClientPermissionHostTest {
  @Test
  fun `the host's access levels decide what the client may do, and listeners hear each change`() {
    val client = TestClient()
    client.project()
    var changes = 0
    client.client.app.messageBus.connect(client.client.app).subscribe(FrontendPermissionListener.TOPIC, object : FrontendPermissionListener {
      override fun permissionsChanged() {
        changes++
      }
    })
    val host = ThinClientPermissionHost.getInstance()
    val levels = client.backend.protocol.userPermissionModel.accessLevels
    // With no file access level in the map yet, the client has no write access.
    assertFalse(host.hasWriteAccess())

    client.onEdt { levels["FileAccessLevel"] = FileAccessLevel.Readonly.ordinal }
    assertFalse(host.hasWriteAccess())
    client.onEdt { levels["FileAccessLevel"] = FileAccessLevel.FullAccess.ordinal }
    assertTrue(host.hasWriteAccess())
    // Two changes so far, one for Readonly and one for FullAccess; the removal below comes after
    // this count.
    assertEquals(2, changes)
    client.onEdt { levels.remove("FileAccessLevel") }
    assertFalse(host.hasWriteAccess())

    val models = listOf(
      ActionBaseModel("Save", PresentationModel("Save"), accessRequirements = ListedAccessRequirementsModel(listOf(AccessLevelModel("FileAccessLevel", "FullAccess")))),
      ActionBaseModel("Share", PresentationModel("Share"), accessRequirements = OwnerAccessRequirementsModel),
    )
    // Publishing the models before registration is how the host learns each action's requirements.
    client.onEdt { application.messageBus.syncPublisher(FrontendActionRegistrationListener.TOPIC).beforeActionRegistration(models) }
    val save = host.getAccessRequirements("Save")!!
    // The level name "FullAccess" in the model becomes the matching enum value.
    assertEquals(listOf(FileAccessLevel.FullAccess), (save as AccessRequirements.Listed).levels)
    // Not satisfied because the file access level was removed above.
    assertFalse(host.areSatisfied(save))
    client.onEdt { levels["FileAccessLevel"] = FileAccessLevel.FullAccess.ordinal }
    assertTrue(host.areSatisfied(save))
    // This client is the controller, so the owner's actions are its own.
    assertTrue(host.areSatisfied(host.getAccessRequirements("Share")!!))
    client.stop()
  }
}
