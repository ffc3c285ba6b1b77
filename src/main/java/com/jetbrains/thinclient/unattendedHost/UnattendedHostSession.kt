/*
 * Mirrors this client's UI state into a remote control session and carries out requests that
 * arrive from the host. When the model's session becomes non-null, viewSession sends OS info, UI
 * density, theme, editor color scheme, keymap and screen devices. It then subscribes to
 * look-and-feel, color scheme, keymap, registry and display changes so that these values are
 * resent. The host can also ask the client to open a URL, which needs a trusted domain or a
 * confirmation dialog, or to run a register action. Every listener is tied to the session lifetime
 * through one nested disposable.
 */
package com.jetbrains.thinclient.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.IdeBundle
import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.LafManagerListener
import com.intellij.ide.ui.UIDensity
import com.intellij.ide.ui.UISettings
import com.intellij.ide.ui.laf.LafManagerImpl
import com.intellij.ide.ui.laf.UiThemeProviderListManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.impl.AbstractColorsScheme
import com.intellij.openapi.editor.colors.impl.DefaultColorsScheme
import com.intellij.openapi.editor.colors.impl.DelegateColorScheme
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.keymap.Keymap
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.keymap.KeymapManagerListener
import com.intellij.openapi.keymap.impl.KeymapImpl
import com.intellij.openapi.options.Scheme
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.launchOnUiAllowInlining
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.util.JDOMUtil
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.intellij.platform.frontend.split.connection.PlatformFrontendSplitConnectionBundle
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.WindowRoundedCornersManager
import com.intellij.util.getApplication
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.StartupUiUtil
import com.jetbrains.codeWithMe.model.ClientOS
import com.jetbrains.codeWithMe.model.ClientOSInfo
import com.jetbrains.codeWithMe.model.CodeWithMeUnattendedHostControlModel
import com.jetbrains.codeWithMe.model.FontsRelatedOptionsModel
import com.jetbrains.codeWithMe.model.MetaProperty
import com.jetbrains.codeWithMe.model.RemoteControlEditorColorScheme
import com.jetbrains.codeWithMe.model.RemoteControlKeymap
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.RemoteControlThemeInfo
import com.jetbrains.codeWithMe.model.RemoteControlUiTheme
import com.jetbrains.codeWithMe.model.RemoteGraphicsDeviceModel
import com.jetbrains.codeWithMe.model.TextAttributesPair
import com.jetbrains.ide.model.highlighterRegistration.ColorsSchemeColorEntry
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rd.platform.daemon.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.ui.addDisplayChangeListener
import com.jetbrains.thinclient.unattendedHost.closeNotification.UnattendedHostClientApplicationListener
import com.jetbrains.thinclient.unattendedHost.settings.TrustedDomainsSettings
import com.jetbrains.thinclient.welcomeScreen.ThinClientWelcomeManager
import java.awt.Color
import java.awt.Graphics2D
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.net.URI

/**
 * Holds one control model and the client app session; work for a given remote session is started
 * through viewSession and lasts as long as the lifetime passed to it.
 */
class UnattendedHostSession(
  private val lifetime: Lifetime,
  val model: CodeWithMeUnattendedHostControlModel,
  private val appSession: ClientAppSession,
) {
  private val logger: Logger = Logger.getInstance(UnattendedHostSession::class.java)

  /**
   * Headless applications use the headless reporter object, and all other applications get their
   * own reporter instance.
   */
  private val fontMetricsReporter: ThinClientFontMetricsReporterBase =
    if (getApplication().isHeadlessEnvironment) {
      HeadlessThinClientFontMetricsReporter
    }
    else {
      ThinClientFontMetricsReporter()
    }

  init {
    // Runs the session closure for each non-null value of the model's session property, for as
    // long as the constructor lifetime lasts.
    model.session.viewNotNull(lifetime, UnattendedHostSessionClosure(this))
  }

  internal fun viewSession(lifetime: Lifetime, session: RemoteControlSession) {
    // This disposable is disposed when the lifetime ends, which removes the registry listener, the
    // message bus subscriptions and the application listener registered below.
    val lifetimeDisposable = lifetime.createNestedDisposable()

    // Status bar widgets in every open project are refreshed once when the session starts.
    for (project in ProjectManager.getInstance().openProjects) {
      project.service<StatusBarWidgetsManager>().updateAllWidgets()
    }

    session.openProjects.viewNotNull(lifetime) { _, (_, projectModel) ->

    }

    // Each value is sent once up front, and the subscriptions that follow resend it only on later
    // changes.
    updateClientOsInfo(session)

    // Propagate rounded corners host setting
    Registry.get("ide.popup.rounded.corners")
      .addListener(UnattendedHostSessionViewSessionClosure3(this, session), lifetimeDisposable)


    updateHostDensity(session)
    updateHostTheme(session)

    // A single connection carries all three topic subscriptions, so they are removed together.
    val messageBusConnection = getApplication().messageBus.connect(lifetimeDisposable)
    messageBusConnection.subscribe(
      LafManagerListener.TOPIC,
      LafManagerListener { source ->
        updateHostDensity(session)
        // The density and the theme are both resent on each look-and-feel change.
        updateHostTheme(session)
      },
    )

    updateHostEditorColorScheme(session)
    messageBusConnection.subscribe(EditorColorsManager.TOPIC, EditorColorsListener {
      updateHostEditorColorScheme(session)
    })

    updateHostKeymap(session)

    messageBusConnection.subscribe(KeymapManagerListener.TOPIC, object : KeymapManagerListener {
      override fun activeKeymapChanged(keymap: Keymap?) {
        updateHostKeymap(session)
      }
    })

    // URI.create throws IllegalArgumentException on a malformed string, so such a URL never
    // reaches the confirmation step.
    session.openUrl.advise(lifetime) { openUrlParameters ->

      if (logger.isTraceEnabled) logger.trace("Host requested to open URL: ${openUrlParameters.url}")

      val url = URI.create(openUrlParameters.url)
      doShowUrlConfirmation(url, openUrlParameters.projectId, openUrlParameters.browserId)
    }

    // Screen devices are sent now and again on every display change for as long as the lifetime
    // lasts.
    updateGraphicsDevices(session)
    addDisplayChangeListener(lifetime) {
      updateGraphicsDevices(session)
    }

    fontMetricsReporter.initialize(lifetime, session)

    // The plugins flag selects which action id runs; the data context answers only the two
    // register keys and returns null for any other key.
    session.register.advise(lifetime) { data ->
      val actionId = if (data.plugins) {
        "RegisterPlugins"
      }
      else {
        "Register"
      }
      val action = ActionManager.getInstance().getAction(actionId)
      val dataContext = DataContext { key ->
        when (key) {
          "register.message" -> data.registrationMessage
          "register.product-descriptor.code" -> data.productCode
          else -> null
        }
      }

      if (logger.isTraceEnabled) logger.trace("Handling 'Register' call from the backend")
      // If no action is registered under the chosen id, the call is dropped without any error.
      action?.actionPerformed(AnActionEvent.createFromDataContext("", Presentation(), dataContext))
    }

    ProjectManager.getInstance().addProjectManagerListener(UnattendedHostClientApplicationListener)
    ApplicationManager.getApplication().addApplicationListener(UnattendedHostClientApplicationListener, lifetimeDisposable)

    ThinClientWelcomeManager.registerRemoteDevSession()
  }

  private fun GraphicsDevice.toModel(): RemoteGraphicsDeviceModel {
    val configurations = configurations.map { it.toModel() }
    // indexOf returns -1 when the default configuration is not in the array.
    val defaultConfigurationIndex = this.configurations.indexOf(defaultConfiguration)

    return RemoteGraphicsDeviceModel(iDstring, configurations, defaultConfigurationIndex)
  }

  private fun updateGraphicsDevices(session: RemoteControlSession) {
    val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()

    // Nothing is sent in a headless environment, so the host receives no device list there.
    if (ge.isHeadlessInstance) return

    val mainScreenDevice = ge.defaultScreenDevice
    val screenDevices = ge.screenDevices

    // Put main screen at index 0
    val orderedScreenDevices = screenDevices.partition { it == mainScreenDevice }.let { it.first + it.second }.map { it.toModel()}
    if (logger.isTraceEnabled) logger.trace("Sending devices to the host: $orderedScreenDevices")

    lifetime.launchOnUiAllowInlining(action = UnattendedHostSessionUpdateGraphicsDevicesClosure2(session, orderedScreenDevices))
  }

  /**
   * Builds the theme from the current look and feel and its JSON; it returns null when either is
   * missing, and callers then send nothing.
   */
  private fun convertCurrentThemeToModel(): RemoteControlThemeInfo? {
    // The lambda is evaluated only on the branches that need the default font, which happens when
    // fonts are not overridden.
    val defaultFont = {
      ((LafManager.getInstance() as? LafManagerImpl)?.defaultFont ?: JBFont.label())
    }

    val uiSettings = UISettings.getInstance()
    val fontFace = if (uiSettings.overrideLafFonts) {
      uiSettings.fontFace
    }
    else {
      defaultFont().family
    }
    val fontSize = if (uiSettings.overrideLafFonts) {
      uiSettings.getFontSize2D()
    }
    else {
      defaultFont().size2D
    }
    // A size such as 0.05 is logged as a warning and sent as null, and the theme is still
    // returned.
    val adjustedFontSize = if (fontSize < 0.1f) {
      logger.warn("current UISettings font size is too small: size=${fontSize}")
      null
    } else {
      fontSize
    }

    val laf = LafManager.getInstance().currentUIThemeLookAndFeel ?: return null

    val themeId = laf.id
    val themeJson = UiThemeProviderListManager.getInstance().getThemeJson(themeId) ?: return null

    return RemoteControlUiTheme(themeId,
                                themeJson,
                                convertEditorColorSchemeToModel(EditorColorsManager.getInstance().schemeForCurrentUITheme),
                                laf.name,
                                fontFace,
                                adjustedFontSize,
    )
  }

  /**
   * Flattens a scheme and its parent chain into one model, with each key taking the value from the
   * nearest scheme that defines it.
   */
  private fun convertEditorColorSchemeToModel(rootScheme: EditorColorsScheme): RemoteControlEditorColorScheme {

    val textAttrImportedFromParents = mutableMapOf<String, TextAttributes>()
    val colorsImportedFromParents = mutableMapOf<ColorKey, Color?>()

    val metaProperties = mutableMapOf<String, String>()
    var isBasedOnDarcula = false

    // Loop starts with the rootScheme, and goes down to parents:
    var scheme: EditorColorsScheme? = rootScheme
    // The loop ends at the first scheme that is not an AbstractColorsScheme after unwrapping; a
    // null parent also fails that check and ends the loop.
    do {
      // Unwrap DelegateColorScheme wrappers.
      while (scheme is DelegateColorScheme) {
        scheme = (scheme as DelegateColorScheme).delegate
      }

      if (scheme !is AbstractColorsScheme) {
        break
      }

      // Entries already taken from a child scheme win over the parent ones.
      scheme.directlyDefinedAttributes.forEach {
        textAttrImportedFromParents.putIfAbsent(it.key, it.value)
      }

      scheme.directlyDefinedColors.forEach {
        colorsImportedFromParents.putIfAbsent(it.key, it.value)
      }

      // Every DefaultColorsScheme on the chain overwrites the flag, so the farthest one from the
      // root decides it.
      if (scheme is DefaultColorsScheme) {
        isBasedOnDarcula = scheme.name.contains("Darcula", ignoreCase = true)
      }

      // Only pairs whose name and value are both strings are kept, with the child value winning as
      // above.
      scheme.metaProperties.forEach { name, value ->
        if (name is String && value is String) {
          metaProperties.putIfAbsent(name, value)
        }
      }

      scheme = (scheme as? AbstractColorsScheme)?.parentScheme

    }
    while (true)


    val textAttributesWithKeys = textAttrImportedFromParents.map { (k, v) -> TextAttributesPair(k, v.toModel()) }
    // Null colors are dropped. The inherited marker sets isInherited, and the null marker is sent
    // with no color value.
    val colorsWithKeys = colorsImportedFromParents.mapNotNull { (k, v) ->
      val keyModel = k.toModel()
      v?.let { ColorsSchemeColorEntry(keyModel, isInherited = v === AbstractColorsScheme.INHERITED_COLOR_MARKER, v.takeIf { v !== AbstractColorsScheme.NULL_COLOR_MARKER }?.toModel()) }
    }

    // Font preferences come from the root scheme only and are not merged across parents.
    val fontPreferencesAcrossParentSchemes = rootScheme.fontPreferences.toModel()
    val consoleFontPreferencesAcrossParentSchemes = rootScheme.consoleFontPreferences.toModel()

    return RemoteControlEditorColorScheme(Scheme.getBaseName(rootScheme.name), isBasedOnDarcula, textAttributesWithKeys,
                                          colorsWithKeys, FontsRelatedOptionsModel(fontPreferencesAcrossParentSchemes,
                                                                                   consoleFontPreferencesAcrossParentSchemes),
                                          metaProperties.map { (k, v) -> MetaProperty(k, v) }
    )
  }

  /**
   * The default IDE keymap, and any keymap that is not a KeymapImpl, are sent with empty scheme
   * bytes. Parents are converted recursively, so the whole parent chain is nested in the result.
   */
  private fun convertKeymapToModel(keymap: Keymap): RemoteControlKeymap {
    val schemeDataString = if (keymap.name == KeymapManager.DEFAULT_IDE_KEYMAP) {
      ""
    }
    else {
      (keymap as? KeymapImpl)?.let { JDOMUtil.write(it.copy().writeScheme()) } ?: ""
    }

    return RemoteControlKeymap(keymap.name, schemeDataString.toByteArray(), keymap.parent?.name, keymap.parent?.let(::convertKeymapToModel))
  }

  private fun convertCurrentKeymapToModel(): RemoteControlKeymap {
    return convertKeymapToModel(KeymapManager.getInstance().activeKeymap)
  }

  /**
   * Does nothing when no session is active.
   */
  fun onMisSizedTextRendering(g: Graphics2D) {
    val session = model.session.value ?: return
    fontMetricsReporter.onMisSizedTextRendering(session, g)
  }

  /**
   * Sets the session's OS info value. Any OS other than Mac or Windows, Linux included, is
   * reported as other, together with Wayland and rounded corners availability.
   */
  internal fun updateClientOsInfo(session: RemoteControlSession) {
    session.clientOsInfo.set(ClientOSInfo(
      os = when {
        SystemInfoRt.isMac -> ClientOS.mac
        SystemInfoRt.isWindows -> ClientOS.windows
        else -> ClientOS.other
      },
      isWayland = StartupUiUtil.isWaylandToolkit(),
      isRoundedCornersAvailable = WindowRoundedCornersManager.isAvailable()
    ))
  }

  private fun updateHostDensity(session: RemoteControlSession) {
    // Density is sent only under the new UI; in the classic UI the host receives no compact flag.
    if (!ExperimentalUI.isNewUI()) {
      return
    }
    val density = UISettings.getInstance().uiDensity
    // Only COMPACT maps to true, and every other density sends false.
    session.setCompactMode.fire(density === UIDensity.COMPACT)
  }

  private fun updateHostTheme(session: RemoteControlSession) {
    val theme = convertCurrentThemeToModel()
    if (theme != null) {
      session.setHostTheme.fire(theme)
    }
  }

  private fun updateHostEditorColorScheme(session: RemoteControlSession) {
    session.setHostEditorColorScheme.fire(convertEditorColorSchemeToModel(EditorColorsManager.getInstance().globalScheme))
  }

  private fun updateHostKeymap(session: RemoteControlSession) {
    session.setHostKeymap.fire(convertCurrentKeymapToModel())
  }

  /**
   * Opens the URL right away when its host is a trusted domain, and otherwise asks the user first.
   */
  private fun doShowUrlConfirmation(url: URI, projectId: RdProjectId?, browserId: String) {
    val domain = url.host
    val trustedDomainsSettings = TrustedDomainsSettings.getInstance()
    // URI.getHost is null for URLs with no authority (for example "mailto:x"); such URLs are never
    // trusted and always ask for confirmation.
    val trustedHost = domain != null && trustedDomainsSettings.isTrusted(domain)

    val userConfirmed = {
      val open = IdeBundle.message("windows.native.common.dialog.open")
      val message = MessageDialogBuilder.Message(
        PlatformFrontendSplitConnectionBundle.message("remote.dev.name"),
        PlatformFrontendSplitBundle.message("dialog.message.remote.host.wants.to.open.following.url", url),
      )
        .buttons(open, CommonBundle.message("button.cancel"))
        .defaultButton(open)
        .let { if (domain != null) it.doNotAsk(UnattendedHostSessionViewSessionDoShowUrlConfirmationUserConfirmedClosure1x1(domain, trustedDomainsSettings)) else it }
      val project = projectId?.let { appSession.getProjectSession(it)?.project }
      message.show(project) == open
    }

    // Because of short-circuit evaluation, the dialog is shown only for hosts that are not
    // trusted; a declined dialog is only logged.
    if (!trustedHost && !userConfirmed()) {
      if (logger.isTraceEnabled) logger.trace("User declined URL open")
    }
    else {
      val browser = WebBrowserManager.getInstance().findBrowserById(browserId)
      BrowserLauncher.getInstance().browse(url.toString(), browser)
    }
  }
}
