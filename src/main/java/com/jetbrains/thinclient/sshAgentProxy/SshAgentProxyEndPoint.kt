/*
 * Answers SSH agent requests that arrive over the client session protocol. When the app session
 * starts, it registers handlers for key enumeration and signing on a background scheduler,
 * publishes the forwarding-enabled setting to the model, and subscribes to settings changes for
 * the session's lifetime. Each request first needs consent: forwarding must be enabled, and valid
 * connection params already in settings are reused; otherwise a dialog runs on the UI thread and
 * the user's choice is written back to settings. The chosen params pick either the machine's
 * running agent or an isolated connector loaded with one key file.
 */
package com.jetbrains.thinclient.sshAgentProxy

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.NlsContexts
import com.intellij.platform.split.connection.impl.ConnectionFlowService
import com.intellij.ssh.SshConnectionService
import com.intellij.util.application
import com.intellij.util.text.nullize
import com.jcraft.jsch.agentproxy.AgentProxy
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.SshAgentProxyModel
import com.jetbrains.codeWithMe.model.sshAgentProxyModel
import com.jetbrains.codeWithMe.model.SshRequesterProcessInfo
import com.jetbrains.rd.framework.createBackgroundScheduler
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.PlatformFrontendSplitBundle.message
import com.jetbrains.thinclient.sshAgentProxy.state.AuthDialogState
import com.jetbrains.thinclient.sshAgentProxy.state.SshAgentForwardingSettings
import com.jetbrains.thinclient.sshAgentProxy.ui.SshAuthRequestDialog

import java.io.File
import java.nio.file.Path
import kotlin.io.path.notExists

import kotlinx.coroutines.CoroutineScope

/**
 * Session listener that serves agent requests; coroutineScope is used only to construct the auth
 * dialog.
 */
internal class SshAgentProxyEndPoint(private val coroutineScope: CoroutineScope): ClientSessionListener {
  companion object {
    private val logger = Logger.getInstance(SshAgentProxyEndPoint::class.java)
    private const val notificationGroupId = "SSH Forwarding"
    /**
     * Fallback text for notifications when a caught Throwable has no message.
     */
    private const val unknownError = "unknown error"
  }

  /**
   * A connector to load only specific keys
   */
  private val isolatedAgentConnector: IsolatedSshAgentConnector by lazy {
    // Lazy, so the askpass support and connector are built on the first SpecifiedKey request and
    // then reused by every later one. The lambda supplies the directory of the MSYS agent
    // binaries.
    IsolatedSshAgentConnector.createIdeaAskPassSupport().let { IsolatedSshAgentConnector.createConnector(it) {
      MsysSshAgentBinariesLocator.getMsysSshAgentDirectory().toFile()
    } }
  }


  /** If failed to get a connector - it will show a notification */
  private fun getSshAgentConnection(): SshAgentConnection? {
    // The factory yields a pair: first is the connector wrapped below, and second is only logged.
    // A null result means no agent connector exists, which is reported as an informational
    // notification.
    val pair = SshConnectionService.getInstance().agentProxyConnectorFactory.get() ?: run {
      if (logger.isDebugEnabled) {
        logger.debug("No agent connectors are available on your machine")
      }
      notify(message("ssh.agent.forwarding.ssh.agent.not.running"), NotificationType.INFORMATION)
      return null
    }

    if (logger.isTraceEnabled) {
      logger.trace("SSH Agent connector is ${pair.second}")
    }
    return SshAgentConnectionOverProxy(AgentProxy(pair.first))
  }

  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    // The scheduler is bound to the session lifetime, so both request handlers run off the UI
    // thread and stop with the session.
    val scheduler = lifetime.createBackgroundScheduler(javaClass.name)
    val model = session.protocol.sshAgentProxyModel
    initCallbacks(model, scheduler)

    val isEnabledFromSettings = SshAgentForwardingSettings.getInstance().forwardingEnabled
    model.enabled.set(isEnabledFromSettings)

    // The nested disposable ends the subscription when the lifetime terminates, so a settings
    // listener is not left behind per session.
    application.messageBus.connect(lifetime.createNestedDisposable()).subscribe(
      SshAgentForwardingSettingsListener.TOPIC, SshAgentProxyEndPointAppSessionInitializedClosure(model)
    )
  }

  private fun initCallbacks(sshAgentProxyModel: SshAgentProxyModel, scheduler: IScheduler) {
    // Each handler returns an already completed RdTask. When consent is missing or declined, the
    // reply is an empty key list instead of an error.
    sshAgentProxyModel.requestIdentities.set(null, scheduler) { _, req ->
      if (logger.isTraceEnabled) {
        logger.trace("Got requestIdentities")
      }

      val connection = configureConnectionWithUserNotification("Enumeration of SSH keys", req.requesterProcess) ?:
        return@set RdTask.fromResult(emptyList())

      try {
        RdTask.fromResult(connection.requestIdentities(req))
      }
      catch (t: Throwable) {
        // Every Throwable is caught here, so an agent failure becomes a warning notification plus
        // an empty list, not a failed task.
        val errorMessage = t.message ?: unknownError
        notify(message("ssh.agent.forwarding.failed.get.identities.from.ssh.agent", errorMessage), NotificationType.WARNING)
        logger.warn("An exception occurred while getting identities", t)
        RdTask.fromResult(emptyList())
      }
    }

    sshAgentProxyModel.signRequest.set(null, scheduler) { _, arg ->
      if (logger.isTraceEnabled) {
        logger.trace("Got signRequest with args: $arg")
      }

      // Signing mirrors enumeration: no connection or an exception yields a default
      // FailureSignRequestResult.
      val connection = configureConnectionWithUserNotification("Signing data", arg.requesterProcess) ?:
        return@set RdTask.fromResult(FailureSignRequestResult())

      try {
        val signedResult = connection.sign(arg)

        if (logger.isTraceEnabled) {
          logger.trace("Sign request is successful")
        }

        RdTask.fromResult(signedResult)
      }
      catch (t: Throwable) {
        val errorMessage = t.message ?: unknownError
        notify(message("ssh.agent.forwarding.failed.sign.request", errorMessage), NotificationType.WARNING)
        logger.warn("An exception occurred while signing request", t)
        RdTask.fromResult(FailureSignRequestResult())
      }
    }
  }

  /** @return some [SshAgentConnection] if the user allowed the request
   * or null if an error has occurred */
  private fun configureConnectionWithUserNotification(operationComment: String, requesterProcess: SshRequesterProcessInfo): SshAgentConnection? {
    // takeIf turns disabled forwarding into null, so the method exits before any dialog or agent
    // access.
    val settings = SshAgentForwardingSettings.getInstance().takeIf { it.forwardingEnabled }
    if (settings == null) {
      if (logger.isTraceEnabled) {
        logger.trace("SSH Agent Forwarding is disabled in settings")
      }
      return null
    }

    // The URL is only checked for logging; a missing value does not stop the request.
    val gatewayUri = ConnectionFlowService.getInstance().getOriginalUrl()
    if (gatewayUri == null) {
      // not blocking
      if (logger.isTraceEnabled) {
        logger.trace("Gateway URI is not set in project")
      }
    }

    var allowed = false
    // This object is what the dialog edits through applyChangesToState, and the same instance is
    // stored back into settings after approval.
    val stateFromUser = settings.lastDialogAuthState ?: AuthDialogState()

    val savedConnectionParams = settings.connectionParams
    // Valid params in settings skip the dialog entirely. Invalid ones, such as SpecifiedKey with a
    // deleted file, fall through to asking the user again.
    if (savedConnectionParams != null && isConnectionParametersValid(savedConnectionParams)) {
      if (logger.isTraceEnabled) {
        logger.trace("Connection params were taken from settings: $savedConnectionParams")
      }
      return createConnectionFromParams(savedConnectionParams)
    }

    if (logger.isTraceEnabled) {
      logger.trace("Showing a dialog to the user...")
    }

    // invokeAndWait blocks the background scheduler thread until the user closes the dialog;
    // allowed is set inside the block and read after it.
    application.invokeAndWait {
      val authRequestDialog = SshAuthRequestDialog(coroutineScope, stateFromUser, requesterProcess)
      val result = authRequestDialog.show()
      allowed = result == DialogWrapper.OK_EXIT_CODE

      if (allowed) {
        // Edits are applied only on OK, so a cancelled dialog leaves stateFromUser and settings
        // unchanged.
        authRequestDialog.applyChangesToState()
      }
    }

    if (!allowed) {
      if (logger.isDebugEnabled) {
        logger.debug("'$operationComment' was declined by a user")
      }
      return null
    }

    settings.lastDialogAuthState = stateFromUser
    // AllowForSession copies the params into currentSessionParams. AllowForThisRequest leaves
    // currentSessionParams unchanged and only affects this call.
    when (stateFromUser.accessType) {
      ProvideAccessType.AllowForSession -> {
        settings.currentSessionParams = stateFromUser.connectionParams
      }

      ProvideAccessType.AllowForThisRequest -> {
        if (logger.isTraceEnabled) {
          logger.trace("User allowed the key only for single request")
        }
      }
    }

    return createConnectionFromParams(stateFromUser.connectionParams)
  }

  /** @return an instance of [SshAgentConnection] corresponding to the client configuration.
   * It can be any SSH Agent if it is running or the appropriate keys loaded to the [IsolatedSshAgentConnector] */
  private fun createConnectionFromParams(connectionParams: ConnectionParams): SshAgentConnection? {
    return when (connectionParams.forwardingType) {
      ForwardingType.LocalAgent -> {
        try {
          // A null result was already reported to the user by getSshAgentConnection, so it simply
          // returns null here.
          getSshAgentConnection() ?: return null
        }
        catch (t: Throwable) {
          logger.warn("Failed to establish connection with local SSH Agent", t)
          val errorMessage = t.message ?: unknownError
          notify(message("ssh.agent.forwarding.failed.connect.local.agent.message", errorMessage), NotificationType.INFORMATION)
          return null
        }
      }

      ForwardingType.SpecifiedKey -> {
        try {
          isolatedAgentConnector.also {
            // Clearing first ensures the connector exposes only the key named by these params.
            it.clearKeys() // All previous keys are removed regardless of what was loaded to them.
            // The key file comes from resolvedKeyPath. Loading errors, such as a passphrase
            // failure or an unreadable file, are caught below and reported as an informational
            // notification.
            it.addSshKey(File(connectionParams.resolvedKeyPath))
          }.let {
            SshAgentConnectionOverProxy(AgentProxy(it))
          }
        }
        catch (t: Throwable) {
          logger.warn("Failed to load specified key", t)
          val errorMessage = t.message ?: unknownError
          notify(message("ssh.agent.forwarding.failed.load.key.message", errorMessage), NotificationType.INFORMATION)
          return null
        }
      }
    }
  }

  /**
   * notify(null) posts the notification with no project, under the fixed "SSH Forwarding" group.
   */
  private fun notify(@NlsContexts.NotificationContent message: String, notificationType: NotificationType) {
    Notification(notificationGroupId,
                 PlatformFrontendSplitBundle.message("ssh.agent.forwarding.notification.title"),
                 message, notificationType).notify(null)
  }

  private fun isConnectionParametersValid(connectionParams: ConnectionParams): Boolean {
    if (logger.isTraceEnabled) {
      logger.trace("Check connection parameters for validity: $connectionParams")
    }

    // Only SpecifiedKey params need a file check. LocalAgent params always pass, and whether an
    // agent is running is checked later when connecting.
    if (connectionParams.forwardingType == ForwardingType.SpecifiedKey) {
      // nullize(true) treats a blank filePath as absent. For example, a filePath of "  " falls
      // back to autodetectedKeyPath, and if that is null or blank too, the params are rejected.
      val privateKeyPath = connectionParams.filePath.nullize(true) ?: connectionParams.autodetectedKeyPath
      if (privateKeyPath.isNullOrBlank()) {
        if (logger.isTraceEnabled) {
          logger.trace("Invalid SSH connection parameters. Private key path is not specified: $connectionParams")
        }
        return false
      }

      // Only existence is checked here. A file that exists but cannot be read passes this check
      // and fails later in addSshKey.
      if (Path.of(privateKeyPath).notExists()) {
        if (logger.isTraceEnabled) {
          logger.trace("Invalid SSH connection parameters. Private key path does not exist: $privateKeyPath")
        }
        return false
      }
    }

    if (logger.isTraceEnabled) {
      logger.trace("SSH configuration parameters are valid. Resume.")
    }
    return true
  }
}
