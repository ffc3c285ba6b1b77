/*
 * Shows the connected host's name and a connection-status icon as a toolbar label, and opens the
 * backend control center popup when it is clicked. `update` runs on a background thread and moves
 * model and presentation work onto the EDT through `updateSession.compute`. It stores the project
 * under `projectKey` and the status under `STATUS_KEY` as presentation client properties, which
 * `updateCustomComponent` and other readers use later. `actionPerformed` builds a BeDSL panel from
 * the backend-provided header and tabs plus client-side tab extensions, then wraps it in a
 * `JBPopup`. Everything the panel creates is bound to one lifetime, which the popup's cancel
 * callback ends.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter

import com.intellij.icons.AllIcons
import com.intellij.ide.IdeCoreBundle
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.KeyWithDefaultValue
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.platform.frontend.split.base.light.isRdLightFrontend
import com.intellij.platform.frontend.split.connection.ConnectionInfoProvider
import com.intellij.platform.split.connection.controlCenter.ControlCenterSingleSideTabsCustomization
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigurationWidgetService
import com.intellij.ui.IconManager
import com.intellij.ui.popup.AbstractPopup
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.rd.ide.model.GatewayClientBranding
import com.jetbrains.rd.ide.model.GatewayCustomizationModel
import com.jetbrains.rd.ide.model.GatewayHostnameDisplayKind
import com.jetbrains.rd.ide.model.ImageIconModel
import com.jetbrains.rd.ide.model.RichStringModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ide.model.gatewayCustomizationModel
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.StatusLabelKind
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricStatusCalculator
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.ui.bedsl.dsl.tab
import com.jetbrains.rd.ui.bedsl.dsl.tabbedControl
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.diagnostics.ThinClientDiagnosticsService
import com.jetbrains.thinclient.unattendedHost.controlCenter.parts.getHostname
import com.jetbrains.thinclient.unattendedHost.controlCenter.parts.getPopupSettingsActions
import com.jetbrains.thinclient.unattendedHost.controlCenter.parts.insertCustomValuesFromClient
import com.jetbrains.thinclient.unattendedHost.controlCenter.parts.isDetached
import com.jetbrains.thinclient.unattendedHost.controlCenter.parts.positionForPopup
import com.jetbrains.thinclient.unattendedHost.controlCenter.tab.ClientConnectionConfigurationWidgetStateComponent
import com.jetbrains.thinclient.unattendedHost.controlCenter.ui.HostLabelDropdown
import java.awt.Dimension
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The action does not draw itself; `createCustomComponent` supplies a `HostLabelDropdown`, and the
 * `Presentation` carries state from `update` to that component.
 */
internal class UnattendedHostMenuLabelAction : DumbAwareAction(),
                                               CustomComponentAction {
  companion object {
    @JvmStatic
    val ACTION_PLACE: String = ActionPlaces.getPopupPlace("GATEWAY_CONTROL_CENTER")

    /**
     * The default is a Normal status with an empty message, so reading the key before the first
     * `update` yields a neutral label.
     */
    @JvmStatic
    val STATUS_KEY: KeyWithDefaultValue<StatusLabelUpdate> = KeyWithDefaultValue.create("UnattendedHostMenuStatus",
                                                                                        StatusLabelUpdate(StatusLabelKind.Normal, ""))

  }

  /**
   * The extension list is read on first access and then reused; availability is still checked per
   * project on every call through `getActiveClientTabs`.
   */
  private val clientTabs: List<ControlCenterSingleSideTabsCustomization> by lazy {
    ControlCenterSingleSideTabsCustomization.EP_NAME.extensionList
  }

  /**
   * A null project yields no tabs, which hides the action unless this process is the controller or
   * the status is not Normal.
   */
  private fun getActiveClientTabs(project: Project?): List<ControlCenterSingleSideTabsCustomization> {
    if (project == null) {
      return emptyList()
    }
    return clientTabs.filter { it.isAvailable(project) }
  }

  /**
   * A null result makes `getHostname` fall back to the default name and makes `getIcon` use the
   * built-in icons.
   */
  private fun getGatewayCustomizationModel(project: Project?): GatewayCustomizationModel? {
    if (project == null) {
      return null
    }
    return project.frontendProjectSession.protocolModel.gatewayCustomizationModel
  }

  /**
   * Because updates run on a background thread, every step that touches the protocol model or
   * presentation client properties is wrapped in `updateSession.compute` on the EDT.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    val diagnosticsService = project?.let { ThinClientDiagnosticsService.getInstance(it) }
    val customizationModel = getGatewayCustomizationModel(project)

    // The returned instances are discarded; these calls only make sure both services exist before
    // the label is shown.
    service<ConnectionConfigurationWidgetService>()
    service<ClientConnectionConfigurationWidgetStateComponent>()

    // The project is stored on the presentation here because `updateCustomComponent` receives only
    // the presentation and reads it back from `projectKey`.
    val (message, statusLabelKind) = e.updateSession.compute(
      this, "update()", ActionUpdateThread.EDT
    ) {
      e.presentation.putClientProperty(projectKey, project)
      calculateMessageAndStatusLabelKind(diagnosticsService)
    }
    e.presentation.putClientProperty(STATUS_KEY, StatusLabelUpdate(statusLabelKind, message))

    // For example, a non-controller client with a Warning status and no available client tabs
    // still shows the label, so the warning icon is visible.
    e.presentation.isEnabledAndVisible = (FrontendProcessInfo.isController() || statusLabelKind != StatusLabelKind.Normal ||
                                        getActiveClientTabs(project).isNotEmpty())
    // When the branding gives no short-hostname limit, 22 characters is used.
    val (hostName, hostNameMaxLength) = e.updateSession.compute(
      this, "update()", ActionUpdateThread.EDT
    ) {
      val branding = customizationModel?.clientBranding?.valueOrNull
      getHostname(branding) to (branding?.hostnameShortMaxLength?.valueOrNull ?: 22)
    }
    // For a 30-character name and a limit of 22, the text is the first 22 characters with an
    // ellipsis appended, and the full name goes into the description.
    if (hostName.length > hostNameMaxLength) {
      e.presentation.setText(StringUtil.first(hostName, hostNameMaxLength, true), false)
      e.presentation.description = hostName
    }
    else {
      e.presentation.setText(hostName, false)
      e.presentation.description = null
    }
    e.presentation.icon = getIcon(e, statusLabelKind, customizationModel)
  }

  @NlsSafe
  private fun getHostname(branding: GatewayClientBranding?): String {
    // If reading the backend name throws, "..." is shown instead.
    val defaultHostName = kotlin.runCatching {
      ConnectionInfoProvider.backendName
    }.getOrDefault("...")

    val branding = branding ?: return defaultHostName
    // Either branch can yield null, either because the short hostname is unset or because `name`
    // is null. In both cases the default backend name is returned.
    val hostname = when (branding.hostnameShowKind) {
      GatewayHostnameDisplayKind.ShowHostnameOnNavbar -> {
        branding.hostnameShort.valueOrNull?.let { getHostname(it) }
      }
      GatewayHostnameDisplayKind.ShowNameOnNavbar -> {
        branding.name
      }
    }
    return hostname ?: defaultHostName
  }


  /**
   * Only the dropdown created by `createCustomComponent` is updated. Its show state ignores the
   * connection status, unlike the visibility rule in `update`.
   */
  override fun updateCustomComponent(component: JComponent, presentation: Presentation) {
    if (component !is HostLabelDropdown) {
      return
    }
    val project = presentation.getClientProperty(projectKey) as Project?
    component.updateShowState(FrontendProcessInfo.isController() || getActiveClientTabs(project).isNotEmpty())
  }

  /**
   * Without a project there is no diagnostics service, so the message is empty and the status is
   * Normal.
   */
  private fun calculateMessageAndStatusLabelKind(diagnosticsService: ThinClientDiagnosticsService?): Pair<String, StatusLabelKind> {
    if (diagnosticsService == null) {
      return Pair("", StatusLabelKind.Normal)
    }
    val pingMetric = diagnosticsService.pingMetric
    val delayMetric = diagnosticsService.pingDelayMetric
    val currentStatus = pingMetric.statusProperty.value
    // The ping metric's status is merged with the ping-delay metric. The third argument tells the
    // calculator whether ping alone is already at DANGER.
    val (message, status, hasPerformanceIssues) = MetricStatusCalculator.mergeWithAnotherMetrics(pingMetric.toString(),
                                                                                                 currentStatus,
                                                                                                 currentStatus == MetricsStatus.DANGER,
                                                                                                 listOf(delayMetric))
    // The resource-specific warning and danger statuses collapse to the plain Warning and Danger
    // labels; any other status shows as Normal.
    val statusLabelKind = when (status) {
      MetricsStatus.NORMAL -> StatusLabelKind.Normal
      MetricsStatus.WARNING, MetricsStatus.WARNING_RESOURCES_LOW -> StatusLabelKind.Warning
      MetricsStatus.DANGER, MetricsStatus.DANGER_RESOURCES_CRITICAL -> StatusLabelKind.Danger
      else -> StatusLabelKind.Normal
    }
    return Pair(message, statusLabelKind)
  }

  /**
   * Only the Normal status uses branding; Warning and Danger always show the fixed balloon icons.
   */
  private fun getIcon(
    e: AnActionEvent,
    statusLabelKind: StatusLabelKind,
    customizationModel: GatewayCustomizationModel?,
  ): Icon {
    return when (statusLabelKind) {
      StatusLabelKind.Normal -> {
        val (iconModel, pluginId, module) = e.updateSession.compute(
          this, "getIcon()", ActionUpdateThread.EDT
        ) {
          val branding = customizationModel?.clientBranding?.valueOrNull
          val iconModel = branding?.icon
          val iconId = (iconModel as? ImageIconModel)?.id
          Triple(iconModel, iconId?.plugin, iconId?.module)
        }
        if (iconModel != null) {
          if (pluginId != null) {
            IconManager.getInstance().getClassLoader(pluginId, module)
          }
          // The `!!` makes a null result from `compute` fail the update with an exception rather
          // than leave the label without an icon.
          e.updateSession.compute(this, "getIcon()", ActionUpdateThread.EDT) {
            iconModel.fromModel()
          }!!
        }
        else {
          // Without a branding icon, a light frontend shows the lightning icon and every other
          // frontend shows the console icon.
          e.project.let { if (it != null && it.isRdLightFrontend()) AllIcons.Actions.Lightning else AllIcons.Debugger.Console }
        }
      }
      StatusLabelKind.Warning -> AllIcons.General.BalloonWarning
      StatusLabelKind.Danger -> AllIcons.General.BalloonError
    }
  }

  /**
   * This gate omits the status check used for visibility. When the label is shown only because of
   * a Warning or Danger status, a click does nothing.
   */
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val tabs = getActiveClientTabs(project)
    if (!FrontendProcessInfo.isController() && tabs.isEmpty()) {
      return
    }
    val model = project.frontendProjectSession.protocolModel.gatewayCustomizationModel
    // Lifetime of the popup UI, terminated when the popup is cancelled
    val panelLifetime = LifetimeDefinition()

    // The backend's header is used when set. Otherwise a new label is built, and it gets the
    // "none" text only when there are no client tabs.
    val header = model.backendControlCenterUi.header.valueOrDefault(BeLabel(true).apply {
      if (tabs.isEmpty()) {
        text.value = PlatformFrontendSplitBundle.message("backend.control.center.popup.header.none")
      }
    })
    // `valueOrDefault` receives the placeholder eagerly, so a "nothing to show" tabbed control is
    // created on each invocation even when the backend supplies tabs.
    val tabsBeControl = model.backendControlCenterUi.tabs.valueOrDefault(panelLifetime.tabbedControl(
      BeEmptyText(RichTextModel(listOf(RichStringModel(IdeCoreBundle.message("message.nothingToShow")))))
    ) { })
    // A placeholder is written back to the model only when client tabs exist, so later invocations
    // add to the same control.
    if (model.backendControlCenterUi.tabs.valueOrNull == null && tabs.isNotEmpty()) {
      model.backendControlCenterUi.tabs.set(tabsBeControl)
    }
    // Any existing tab with the extension's id is removed before re-adding it. This keeps repeated
    // opens from duplicating tabs and drops tabs that have become unavailable.
    for (tabInfo in clientTabs) {
      tabsBeControl.tabs.firstOrNull { it.controlId.value == tabInfo.id }?.let { tabsBeControl.tabs.remove(it) }
      if (tabInfo.isAvailable(project)) {
        val tab = tab(tabInfo.title) {
          // Each client tab's control is tied to `panelLifetime`, so it is disposed when the popup
          // is cancelled.
          tabInfo.getControl(panelLifetime, project = project)
        }
        tab.controlId.value = tabInfo.id
        tabsBeControl.tabs.add(tab)
      }
    }

    val panelControl = verticalGrid {
      row { header }
      row(BeSizingType.Fill) { tabsBeControl }
    }
    insertCustomValuesFromClient(panelLifetime, panelControl, project, e)
    val panel = panelControl.getView(panelLifetime)
    val detached = isDetached()
    // The focus target is the first child of the panel's last component. If that shape is not
    // found, a warning is logged and the whole panel receives focus.
    val header1 = panel.components.last() as? JPanel
    val headerButtonsComponents = header1?.components?.first() as? JComponent
    if (headerButtonsComponents == null) {
      Logger.getInstance(UnattendedHostMenuLabelAction::class.java).warn("focusableComponent is null. Did someone change backend control center layout?")
    }
    val focusableComponent = headerButtonsComponents ?: panel
    val settingsActions = getPopupSettingsActions()
    // A detached popup stays open on outside clicks and window deactivation and can be moved. Its
    // size is persisted under the dimension key, with a scaled minimum of 500×430.
    val popup = JBPopupFactory.getInstance().createComponentPopupBuilder(panel, focusableComponent)
      .setCancelOnClickOutside(!detached)
      .setCancelOnWindowDeactivation(!detached)
      .setMovable(detached)
      .setResizable(true)
      .setTitle(PlatformFrontendSplitBundle.message("backend.control.center.popup.title.connection.details"))
      .setRequestFocus(true)
      .setFocusable(true)
      .setDimensionServiceKey(null, "BackendControlCenterPopup", true)
      .setLocateByContent(true)
      .setMinSize(JBUI.size(Dimension(500, 430)))
      .setMayBeParent(true)
      .setCancelCallback { panelLifetime.terminate(); true }
      .setCommandButton(UnattendedHostMenuLabelActionActionPerformedPopupClosure1x2(settingsActions))
      .createPopup()
    val parent = e.getData(PlatformDataKeys.CONTEXT_COMPONENT) as? JComponent
    // The popup and the invoking component are exposed to data-context consumers under the BCC
    // keys.
    popup.setUiDataProvider {
      it.set(BCC_POPUP_KEY, popup)
      it.set(BCC_PARENT_COMPONENT, parent)
    }

    // The project's frame gets a component listener that holds this popup; nothing is added when
    // no frame is found.
    WindowManager.getInstance().getFrame(project)?.addComponentListener(UnattendedHostMenuLabelActionActionPerformedClosure3(popup))

    // Settings actions take their data context from the popup content rather than from the
    // toolbar.
    settingsActions.targetComponent = popup.content
    showMainPopup(project, e, popup)
  }

  private fun showMainPopup(project: Project, e: AnActionEvent, popup: JBPopup) {
    // The popup is anchored to the clicked component. An invocation without a mouse event returns
    // here without showing anything.
    var hostLabel = (e.inputEvent as? MouseEvent)?.source as? JComponent ?: return
    // A click can land on a child of the dropdown, so the parent is used as the anchor.
    if (hostLabel !is HostLabelDropdown) {
      hostLabel = hostLabel.parent as JComponent? ?: return
    }

    val point = positionForPopup(hostLabel)
    // The popup is shown at the computed point and then moved there explicitly.
    popup.show(point)
    (popup as AbstractPopup).setLocation(point)

    // Focus is requested only after pending focus changes settle, so the popup's preferred
    // component is not overridden.
    IdeFocusManager.getInstance(project).doWhenFocusSettlesDown { (popup as AbstractPopup).focusPreferredComponent() }
  }

  override fun createCustomComponent(presentation: Presentation, place: String): HostLabelDropdown {
    return HostLabelDropdown(this, place, presentation)
  }
}
