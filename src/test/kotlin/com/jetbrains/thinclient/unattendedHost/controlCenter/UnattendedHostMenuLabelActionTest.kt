/*
 * Checks the host label that the unattended host adds on the left of the navigation bar, and the
 * action behind it. The navbar extension adds a toolbar to a given panel. Once visible, the
 * toolbar holds one HostLabelDropdown showing the backend's name. With a client branding set on
 * the backend solution, the action's text is the branded name, cut to a length limit, and the
 * description holds the full name. Raising the limit shows the whole name.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter

import com.intellij.ide.navigationToolbar.NavBarLeftSideExtension
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.frontend.split.connection.ConnectionInfoProvider
import com.jetbrains.rd.ide.model.GatewayClientBranding
import com.jetbrains.rd.ide.model.GatewayHostnameDisplayKind
import com.jetbrains.rd.ide.model.gatewayCustomizationModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.unattendedHost.controlCenter.ui.HostLabelDropdown
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class UnattendedHostMenuLabelActionTest {
  @Test
  fun `the navigation bar shows the host label, named after the backend or as the backend brands it`() {
    val client = TestClient()
    val project = client.project()
    // A bare panel that stands in for the navigation bar that the extension fills.
    val navbar = JPanel(BorderLayout())
    val extension = ExtensionPointName<NavBarLeftSideExtension>("com.intellij.navbar.leftSideExtension").extensionList
      .single { it is UnattendedHostMenuNavbarLeftSide }
    client.onEdt { extension.process(navbar, project) }
    // The extension puts its toolbar first in the panel.
    val toolbar = navbar.getComponent(0) as JComponent
    // The toolbar becomes visible asynchronously.
    waitFor { toolbar.isVisible.takeIf { it } }
    val label = toolbar.components.single() as HostLabelDropdown
    assertEquals(ConnectionInfoProvider.backendName, label.label.text)

    val action = ActionManager.getInstance().getAction("UnattendedHostMenuLabel")!!
    // Each update uses a fresh Presentation, so text set by an earlier update cannot pass as a new
    // result. The place is the menu label place.
    fun update(): Presentation = Presentation().also { presentation ->
      val event = AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }, presentation, UnattendedHostMenuLabelAction.ACTION_PLACE)
      client.onEdt { action.update(event) }
    }
    val solution = client.backend.openSolutions.single()
    val branding = GatewayClientBranding("A build machine with a long name", GatewayHostnameDisplayKind.ShowNameOnNavbar, null)
    client.onEdt { solution.gatewayCustomizationModel.clientBranding.set(branding) }
    update().let {
      // The text keeps the first 22 characters, "A build machine with a", and adds "..." after
      // them.
      assertEquals("A build machine with a...", it.text)
      assertEquals("A build machine with a long name", it.description)
      assertTrue(it.isEnabledAndVisible)
    }
    // A limit of 40 is at least the name's 32 characters, so the full name shows.
    branding.hostnameShortMaxLength.set(40)
    assertEquals("A build machine with a long name", update().text)
    client.stop()
  }
}
