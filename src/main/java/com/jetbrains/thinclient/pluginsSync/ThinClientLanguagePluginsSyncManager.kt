/*
 * A project service on the thin client keeps language plugins in step between the client and its
 * backend over the rd `LanguagePluginsSyncModel`. A startup activity fetches the service and calls
 * `installListeners`, which runs on the UI thread. On a controller frontend process it also
 * watches local plugin installs and uninstalls. In every case it handles the backend's
 * install-finished and uninstall-finished signals: it asks the user, runs the matching client-side
 * step, and may request a backend restart. It also answers the backend's query about client
 * plugins. Every subscription is bound to `serviceLifetime` and ends with it.
 */
package com.jetbrains.thinclient.pluginsSync

import com.intellij.CommonBundle
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginStateListener
import com.intellij.ide.plugins.PluginStateManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.adviseSuspend
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.rd.util.setSuspend
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.codeWithMeUnattendedHostControlModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.LanguagePluginsSyncModel
import com.jetbrains.rd.ide.model.languagePluginsSyncModel
import com.jetbrains.rd.platform.codeWithMe.pluginsSync.getLanguagePacks
import com.jetbrains.rd.platform.codeWithMe.pluginsSync.isAnyPluginRestart
import com.jetbrains.rd.platform.util.applicationEx
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.comms.ClientRestartHandler
import com.jetbrains.thinclient.connection.protocol
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Restart handlers contributed by extensions; `restartBackend` tries them in `extensionList`
 * order.
 */
private val RESTART_HANDLER_EP_NAME = ExtensionPointName<ClientRestartHandler>("com.intellij.thinClient.clientRestartHandler")

/**
 * Chooses how to restart from `clientType`. `DO_NOT_RESTART` only signals the backend.
 * `RESTART_IF_CAN` tries each handler and stops at the first that returns true, otherwise it
 * signals the backend directly. `RESTART_OR_EXIT` does the same, but after the fallback it also
 * exits the application.
 */
internal fun restartBackend(protocol: IProtocol, clientType: ClientRestartType) {
  fun askBackendToRestart() {
    val model = protocol.codeWithMeUnattendedHostControlModel
    // Fires the backend restart signal on this protocol's host-control model; the signal carries
    // an Int and this sends 0.
    model.backendShouldRestart.fire(0)
  }

  when (clientType) {
    ClientRestartType.DO_NOT_RESTART -> askBackendToRestart()
    ClientRestartType.RESTART_IF_CAN -> {
      for (handler in RESTART_HANDLER_EP_NAME.extensionList) {
        // The handler gets the backend signal as a callback, so it decides itself whether and when
        // to fire it; true means restart is handled and the fallback is skipped.
        val restarted = handler.restartClient(::askBackendToRestart)
        if (restarted) {
          return
        }
      }
      // fallback
      askBackendToRestart()
    }
    ClientRestartType.RESTART_OR_EXIT -> {
      for (handler in RESTART_HANDLER_EP_NAME.extensionList) {
        val restarted = handler.restartClient(::askBackendToRestart)
        // A handler that reports success returns here, so the exit below only runs when no handler
        // restarted the client.
        if (restarted) return
      }
      // fallback
      askBackendToRestart()
      // regardless of what happened to the backend (restarted or exited), just close the whole application
      application.invokeLater { applicationEx.exit(/*force =*/true, /*exitConfirmed =*/true, /*restart =*/false) }
    }
  }
}

/**
 * One instance per project, created on first `service<>()` lookup.
 */
@Service(Service.Level.PROJECT)
class ThinClientLanguagePluginsSyncManager(val project: Project) : LifetimedService() {
  companion object {
    private val LOG = logger<ThinClientLanguagePluginsSyncManager>()
    @JvmField
    internal var alreadyCheckedPlugins = mutableSetOf<PluginId>()
  }

  /**
   * Runs after a project opens; the service lookup creates the manager if needed and starts its
   * subscriptions.
   */
  class StartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
      project.service<ThinClientLanguagePluginsSyncManager>().installListeners()
    }
  }

  /**
   * Resolved from the project's `IdeBackend` protocol on every access, not cached.
   */
  val pluginSync: LanguagePluginsSyncModel
    get() = IdeBackend.getInstance(project).protocol.languagePluginsSyncModel

  private fun installListeners() {
    // `ModalityState.any()` lets this start even while a modal dialog is open. The backend
    // subscriptions and the query handler are set up only after the optional controller-only step.
    serviceLifetime.launchOnUi(ModalityState.any().asContextElement()) {
      if (FrontendProcessInfo.isController())
        handleRemoteDevPlugins()

      subscribeToBackendUninstallEvents(serviceLifetime)
      subscribeToBackendInstallEvents(serviceLifetime)
      registerIsPluginInstalledOnClientHandler()
    }
  }

  /**
   * Starts one UI coroutine, then adds a `PluginStateListener` that forwards local install and
   * uninstall events to their own UI coroutines. The listener is removed when `serviceLifetime`
   * ends.
   */
  private fun handleRemoteDevPlugins() {
    serviceLifetime.launchOnUi(action = ThinClientLanguagePluginsSyncManagerHandleRemoteDevPluginsClosure(this))

    val listener = object : PluginStateListener {
      override fun install(descriptor: IdeaPluginDescriptor) {
        val pluginId = descriptor.pluginId
        // A plugin counts when its id is a language pack, or for any plugin when
        // `isAnyPluginRestart()` is true; otherwise the event is ignored.
        val isLangPlugin = pluginId.idString in getLanguagePacks() || isAnyPluginRestart()
        if (!isLangPlugin)
          return
        serviceLifetime.launchOnUi(
          action = ThinClientLanguagePluginsSyncManagerHandleRemoteDevPluginsListenerInstallClosure1x1(this@ThinClientLanguagePluginsSyncManager, pluginId))
      }

      override fun uninstall(descriptor: IdeaPluginDescriptor) {
        val pluginId = descriptor.pluginId
        // The name is read here because only the id and name, not the descriptor, are handed on.
        val pluginName = descriptor.name
        val isLangPlugin = pluginId.idString in getLanguagePacks() || isAnyPluginRestart()
        if (!isLangPlugin)
          return
        serviceLifetime.launchOnUi(
          action = ThinClientLanguagePluginsSyncManagerHandleRemoteDevPluginsListenerUninstallClosure1x1(this@ThinClientLanguagePluginsSyncManager, pluginId, pluginName))
      }
    }

    PluginStateManager.addStateListener(listener)
    // Unregisters the listener so it does not outlive the service's lifetime.
    serviceLifetime.onTermination { PluginStateManager.removeStateListener(listener) }
  }

  suspend fun disablePlugin(pluginId: String): Boolean =
    ThinClientPluginSyncProtocolHelper.disablePlugin(project.protocol, pluginId)

  suspend fun isPluginAlreadyInstalledOnBackend(pluginId: String): Boolean {
    // Suspends until the backend answers the `isPluginInstalledOnBackend` call for this id.
    return pluginSync.isPluginInstalledOnBackend.startSuspending(pluginId)
  }

  private fun subscribeToBackendInstallEvents(lifetime: Lifetime) {
    // For each plugin id the backend reports as installed, this asks the user on the EDT. On
    // confirmation it runs the client-side install, which may request a backend restart.
    pluginSync.installOnBackendFinished.adviseSuspend(lifetime, Dispatchers.EDT + ModalityState.any().asContextElement()) { id ->
      val pluginName = id
      val pluginId = PluginId.getId(id)
      val res = getClientInstallDialog().show()
      if (dialogResultToBool(res))
        // Re-enters the EDT with the modality current after the dialog rather than `any()`, and
        // suspends until the install step finishes.
        withContext(Dispatchers.EDT + ModalityState.current().asContextElement(),
                    ThinClientLanguagePluginsSyncManagerSubscribeToBackendInstallEventsClosure1x1(this@ThinClientLanguagePluginsSyncManager, pluginId, pluginName))
    }
  }

  private fun subscribeToBackendUninstallEvents(lifetime: Lifetime) {
    // For each plugin id the backend reports as uninstalled, this asks the user and on
    // confirmation runs the client-side uninstall.
    pluginSync.uninstallOnBackendFinished.adviseSuspend(lifetime, Dispatchers.EDT + ModalityState.any().asContextElement()) { id ->
      val pluginId = PluginId.getId(id)
      val res = getClientUninstallDialog().show()
      if (dialogResultToBool(res)) {
        // Starts false; the uninstall step sets it to true once preparation completes, and only
        // then requests a backend restart.
        val successfullyUninstalled = AtomicReference<Boolean?>(false)
        withContext(Dispatchers.EDT + ModalityState.current().asContextElement(),
                    ThinClientLanguagePluginsSyncManagerSubscribeToBackendUninstallEventsClosure1x1(lifetime, this@ThinClientLanguagePluginsSyncManager, successfullyUninstalled, pluginId))
      }
    }
  }

  /**
   * Delegates to the protocol helper; `showConfirmationUi` is passed through unchanged.
   */
  fun requestBackendRestart(showConfirmationUi: Boolean): Boolean =
    ThinClientPluginSyncProtocolHelper.requestBackendRestart(project.protocol, showConfirmationUi)

  private fun registerIsPluginInstalledOnClientHandler() {
    // Registers the handler that answers the backend's `isPluginInstalledOnClient` calls, running
    // it on `Dispatchers.IO`.
    pluginSync.isPluginInstalledOnClient.setSuspend(Dispatchers.IO,
                                                    handler = ThinClientLanguagePluginsSyncManagerRegisterIsPluginInstalledOnClientHandlerClosure())
  }

  /**
   * Install prompt with an Install button and a Cancel button; Install is both the default and the
   * focused button.
   */
  fun getInstallDialog(): MessageDialogBuilder.Message {
    return MessageDialogBuilder.Message(
      PlatformFrontendSplitBundle.message("thin.client.sync.manager.install.the.plugin.title"),
      PlatformFrontendSplitBundle.message("thin.client.sync.manager.install.the.plugin.message")).buttons(
      PlatformFrontendSplitBundle.message("thin.client.sync.manager.install"),
      CommonBundle.getCancelButtonText()
    ).defaultButton(PlatformFrontendSplitBundle.message("thin.client.sync.manager.install")).focusedButton(PlatformFrontendSplitBundle.message("thin.client.sync.manager.install"))
  }

  /**
   * Same as `getInstallDialog` except for the message key; used when the backend has finished an
   * install.
   */
  private fun getClientInstallDialog(): MessageDialogBuilder.Message {
    return MessageDialogBuilder.Message(
      PlatformFrontendSplitBundle.message("thin.client.sync.manager.install.the.plugin.title"),
      PlatformFrontendSplitBundle.message("thin.client.sync.manager.install.the.plugin.client.message")).buttons(
      PlatformFrontendSplitBundle.message("thin.client.sync.manager.install"),
      CommonBundle.getCancelButtonText()
    ).defaultButton(PlatformFrontendSplitBundle.message("thin.client.sync.manager.install")).focusedButton(PlatformFrontendSplitBundle.message("thin.client.sync.manager.install")
      )
  }

  /**
   * Uninstall prompt for backend-finished uninstalls, with Uninstall as both the default and the
   * focused button.
   */
  private fun getClientUninstallDialog(): MessageDialogBuilder.Message {
    return MessageDialogBuilder.Message(PlatformFrontendSplitBundle.message("thin.client.sync.manager.uninstall.the.plugin.title"),
                                        PlatformFrontendSplitBundle.message("thin.client.sync.manager.uninstall.the.plugin.client.message")).buttons(
      PlatformFrontendSplitBundle.message("thin.client.sync.manager.uninstall"),
      CommonBundle.getCancelButtonText()
    ).defaultButton(PlatformFrontendSplitBundle.message("thin.client.sync.manager.uninstall"))
      .focusedButton(PlatformFrontendSplitBundle.message("thin.client.sync.manager.uninstall"))
  }

  /**
   * Same as `getClientUninstallDialog` except for the message key.
   */
  fun getUninstallDialog(): MessageDialogBuilder.Message {
    return MessageDialogBuilder.Message(PlatformFrontendSplitBundle.message("thin.client.sync.manager.uninstall.the.plugin.title"),
                                        PlatformFrontendSplitBundle.message("thin.client.sync.manager.uninstall.the.plugin.message")).buttons(
      PlatformFrontendSplitBundle.message("thin.client.sync.manager.uninstall"),
      CommonBundle.getCancelButtonText()
    ).defaultButton(PlatformFrontendSplitBundle.message("thin.client.sync.manager.uninstall"))
      .focusedButton(PlatformFrontendSplitBundle.message("thin.client.sync.manager.uninstall"))
  }

  /**
   * Maps the button text returned by a dialog's `show()` to a confirmation flag, through the
   * protocol helper.
   */
  fun dialogResultToBool(res: String?): Boolean = ThinClientPluginSyncProtocolHelper.dialogResultToBool(res)
}
