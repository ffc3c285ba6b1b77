/*
 * Checks three hooks that start with a frontend session. The project gets a UiContextManager
 * service. The post-startup activity for status bar widgets creates the StatusBarWidgetsManager
 * even for a project without a frame. Only one About popup provider gives a description, and it
 * describes the remote development controller.
 */
package com.jetbrains.thinclient.ui

import com.intellij.ide.AboutPopupDescriptionProvider
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.jetbrains.rdclient.services.uiContext.UiContextManager
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class UiHooksTest {
  @Test
  fun `the project's UI context and status bar widgets start with the session, and the About popup names the controller`() {
    val client = TestClient()
    val project = client.project()
    // The service is created asynchronously, so this waits until it exists.
    waitFor { project.getServiceIfCreated(UiContextManager::class.java) }
    // The widget update activity also starts the widgets, but only for a project with a status bar; this one has none yet.
    val noFrame = ProjectImpl(client.folder, "no frame")
    // The activity is found by its simple class name among all post-startup activities. single()
    // fails unless exactly one matches.
    val activity = ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity").extensionList.single { it.javaClass.simpleName == "ThinClientActivateStatusBarWidgets" }
    runBlocking { activity.execute(noFrame) }
    // getServiceIfCreated does not create the service, so a non-null result shows the activity
    // created it.
    assertNotNull(noFrame.getServiceIfCreated(StatusBarWidgetsManager::class.java))
    // mapNotNull drops providers without a description, so the list holds only the descriptions
    // that are actually shown.
    assertEquals(listOf("Controller of a remote development session"),
                 AboutPopupDescriptionProvider.EP_NAME.extensionList.mapNotNull { it.getDescription() })
    client.stop()
  }
}
