/*
 * Shows, as a Swing panel, each port the remote application listens on. Each port gets a row that
 * offers a forwarding suggestion or, once the port is directly forwarded, shows the host port, a
 * "forwarded to" label and the client port. `init` subscribes to the session model's
 * `availablePorts` map. Each entry's lifetime adds its row and removes it again, and each add or
 * remove toggles the holder's visibility. The `sessionEnded` signal hides the whole holder. The
 * primary constructor alone wires nothing to the model, so `init` must run for ports to appear;
 * the secondary constructor does this.
 */
package com.jetbrains.thinclient.portForwarding

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.components.ActionLink
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.WrapLayout
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.codeWithMe.model.ForwardedRdPortInfo
import com.jetbrains.codeWithMe.model.PortForwardingSuggestion
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.portForwarding.protocol.ForwardedRdPortInfoUtil
import com.jetbrains.thinclient.portForwarding.ui.ForwardedPortDropDownLink
import com.jetbrains.thinclient.portForwarding.ui.ForwardedPortSuggestionDropDown
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

class ThinClientPortForwardingPanelWidget(private val project: Project, private val lifetime: Lifetime) : BorderLayoutPanel() {

  /**
   * WrapLayout lets port rows flow left to right and wrap onto new lines when the panel is
   * narrower than all rows together.
   */
  private val suitablePortsComponent = JPanel(WrapLayout(WrapLayout.LEFT))
  private val myPortsPanelHolder: BorderLayoutPanel = BorderLayoutPanel(5, 5).apply {
    val topLeftComponent = BorderLayoutPanel().apply {
      addToLeft(JPanel(MigLayout("ins 4, fill", "", "[min!]push")).apply {
        add(JLabel(PlatformFrontendSplitBundle.message("your.application.is.listening.on.ports")))
      })
    }

    this@apply.addToLeft(topLeftComponent).also { topComponent ->
      topComponent.border = JBUI.Borders.empty(5)
      topComponent.isVisible = false
    }.addToCenter(suitablePortsComponent)
  }

  /**
   * Adds the holder and starts both subscriptions, which last for the widget's `lifetime`.
   */
  fun init(pfModel: SessionPortForwarding) {
    add(myPortsPanelHolder, BorderLayout.CENTER)

    // `view` calls back for every entry already in the map and for each later one; `portLifetime`
    // ends when that port leaves the map or `lifetime` ends.
    pfModel.availablePorts.view(lifetime) { portLifetime, portNumber, portSuggestion ->
      val portComponent = createPortComponent(portLifetime, portSuggestion)
      // The component lives as long as the port stays available
      portLifetime.bracketIfAlive(
        {
          // Any newly available port makes the holder visible again, even after `sessionEnded` has
          // hidden it.
          myPortsPanelHolder.isVisible = true
          suitablePortsComponent.add(portComponent)
        },
        {
          suitablePortsComponent.remove(portComponent)
          // Keeps the holder shown only while the model map still has entries, so removing the
          // last port hides the empty area.
          myPortsPanelHolder.isVisible = pfModel.availablePorts.isNotEmpty()
        }
      )
    }

    // Hide the panel once the session ends
    pfModel.sessionEnded.advise(lifetime) {
      myPortsPanelHolder.isVisible = false
    }
  }

  /**
   * Builds one row; which children are visible is decided later by the `forwardedPort`
   * subscription below, so all start in a consistent state once it first fires.
   */
  private fun createPortComponent(portLifetime: Lifetime, rdPortSuggestion: PortForwardingSuggestion): JComponent {

    val forwardedToLabel = JLabel(PlatformFrontendSplitBundle.message("forwarded.to")).apply {
      isVisible = false
      border = JBUI.Borders.empty(0, 3)
    }

    // The lambda builds a speed-search popup from the action group registered under the given ID,
    // using the data context of the component it receives.
    val clientPortDropDownLink = ForwardedPortDropDownLink(rdPortSuggestion) {
      val context = DataManager.getInstance().getDataContext(it)
      val actionId = "PortForwardingPortGroup"
      val group = ActionManager.getInstance().getAction(actionId) as ActionGroup
      JBPopupFactory.getInstance().createActionGroupPopup(
        null,
        group,
        context,
        JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
        true)
    }.apply {
      isVisible = false
    }

    val suggestionDropDown = ForwardedPortSuggestionDropDown(rdPortSuggestion) {
      val context = DataManager.getInstance().getDataContext(it)
      val actionId = "PortForwardingSuggestionGroup"
      val group = ActionManager.getInstance().getAction(actionId) as ActionGroup
      JBPopupFactory.getInstance().createActionGroupPopup(
        null,
        group,
        context,
        JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
        true)
    }.apply {
      autoHideOnDisable = false
    }

    val hostPortLabel = ActionLink(rdPortSuggestion.hostPortNumber.toString())

    // A null or non-direct forward shows only the suggestion dropdown; a direct forward shows the
    // host port, "forwarded to" and the client port link. `portInfoLifetime` ends whenever the
    // value changes, which drops the `clientPort` subscription made for the previous value.
    rdPortSuggestion.forwardedPort.view(portLifetime) { portInfoLifetime, portInfo: ForwardedRdPortInfo? ->
      val isDirectPortForwarded = portInfo != null && ForwardedRdPortInfoUtil.isDirectPort(portInfo)

      forwardedToLabel.isVisible = isDirectPortForwarded
      clientPortDropDownLink.isVisible = isDirectPortForwarded
      hostPortLabel.isVisible = isDirectPortForwarded
      suggestionDropDown.isVisible = !isDirectPortForwarded

      if (isDirectPortForwarded) {
        // The null check in `isDirectPortForwarded` guarantees `portInfo` here; e.g. a client port
        // changing to 8081 sets the link text to "8081".
        portInfo!!.clientPort.advise(portInfoLifetime) { portNumber ->
          clientPortDropDownLink.text = portNumber.toString()
        }
      }
    }

    // Row layout: suggestion dropdown and host port on the left, "forwarded to" in the center,
    // client port link on the right.
    val panel = BorderLayoutPanel()
    val leftPanel = BorderLayoutPanel().apply {
      addToLeft(suggestionDropDown)
      addToRight(hostPortLabel)
      border = JBUI.Borders.empty(0, 1)
    }
    panel.addToLeft(leftPanel)
    panel.addToCenter(forwardedToLabel)
    // `addToRight` returns the row panel itself, so this border pads the whole row, not just the
    // link.
    panel.addToRight(clientPortDropDownLink).apply {
      border = JBUI.Borders.empty(0, 5)
    }

    return panel
  }

  constructor(project: Project, lifetime: Lifetime, pfModel: SessionPortForwarding) : this(project, lifetime) {
    init(pfModel)
  }

  companion object {
    private val logger = Logger.getInstance(Companion::class.java)
  }
}
