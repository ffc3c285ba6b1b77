/*
 * Forwards fatal IDE errors from the message pool into a replaying shared flow when the IDE runs
 * as a remote-dev host. At application startup, in host mode only, an advisor is registered on the
 * message pool. On each incoming entry, the advisor hands the message to the application service.
 * The service takes the pool's current fatal errors, appends the new message, and tries to emit
 * each one into messageFlow. Entries that are emitted are marked read. Separately, each
 * logger-model extension launches a background action built from its model, and that action is
 * bound to the extension's lifetime.
 */
package com.jetbrains.rdserver.unattendedHost.logs

import com.intellij.diagnostic.AbstractMessage
import com.intellij.diagnostic.MessagePool
import com.intellij.diagnostic.MessagePoolAdvisor
import com.intellij.ide.ApplicationActivity
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchBackground
import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.flow.MutableSharedFlow

private val logger: Logger = Logger.getInstance(BackendMessagePoolExporter::class.java)

@Service(Service.Level.APP)
internal class BackendMessagePoolExporter: LifetimedService() {
  companion object {
    fun getInstance(): BackendMessagePoolExporter = service()
  }

  fun newEntryAdded(message: AbstractMessage) {
    val messagePool = MessagePool.getInstance()
    // In integration tests the incoming message is not appended, so only entries already returned
    // by the pool are emitted.
    val fatalErrors = messagePool.getFatalErrors(false, false).run {
      if (ApplicationManagerEx.isInIntegrationTest()) {
        this
      } else {
        this + message
      }
    }
    for (entry in fatalErrors) {
      // tryEmit never suspends; an entry is marked read only when the flow accepts it, and a
      // rejected entry stays unread.
      if (messageFlow.tryEmit(entry)) {
        entry.isRead = true
      } else {
        // just skip
        if (logger.isTraceEnabled) {
          logger.trace("Log entry flow seems to be full. Skipping $entry")
        }
      }
    }
  }

  // Collectors that subscribe later still receive up to the last 1000 emitted messages.
  val messageFlow: MutableSharedFlow<AbstractMessage> = MutableSharedFlow(replay = 1000)

  class MyAppListener: ApplicationActivity {
    override suspend fun execute() {
      // On any other app mode no advisor is registered, so nothing ever reaches messageFlow.
      if (!AppMode.isRemoteDevHost()) return

      MessagePool.getInstance().addAdvisor(object: MessagePoolAdvisor {
        override suspend fun beforeEntryAdded(event: MessagePoolAdvisor.BeforeEntryAddedEvent): Boolean {
          getInstance().newEntryAdded(event.message)
          return true
        }
      })
    }

  }

  class MyLoggerExtListener: RootExtListener<LoggerModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: LoggerModel) {
      // The launched work runs in the background and is cancelled when the extension's lifetime
      // ends.
      lifetime.launchBackground(action = BackendMessagePoolExporterMyLoggerExtListenerExtensionCreatedClosure(model))
    }
  }
}
