package com.jetbrains.rdserver.ui.notification

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.CodeWithMeUnattendedHostControlModel
import com.jetbrains.codeWithMe.model.HostTerminatedInfo
import com.jetbrains.codeWithMe.model.UnattendedHostTerminationReason
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.unattendedHost.CodeWithMeUnattendedHostBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tells the controller of this session that the host exits or restarts, with a message for its
 * user; nothing is sent once the lifetime has ended.
 */
suspend fun ClientAppSession.notifyControllerAboutHostClose(lifetime: Lifetime, reason: UnattendedHostTerminationReason) {
  // The model is created on first use on this protocol; later calls get the same one.
  val model = protocol.getOrCreateExtension(CodeWithMeUnattendedHostControlModel::class, ::CodeWithMeUnattendedHostControlModel)
  // The when covers every reason, so a new reason does not compile until it has a message.
  val message = when (reason) {
    UnattendedHostTerminationReason.EXIT -> CodeWithMeUnattendedHostBundle.message("notification.host.exit")
    UnattendedHostTerminationReason.RESTART -> CodeWithMeUnattendedHostBundle.message("notification.host.restart")
  }
  withContext(Dispatchers.EDT) {
    // Fired on the EDT; when the lifetime has ended by then, nothing is sent.
    lifetime.executeIfAlive { model.hostTerminated.fire(HostTerminatedInfo(reason, message)) }
  }
}
