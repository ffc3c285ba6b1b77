// Stand-in for the host platform's list of errors to report (the IDE's error list) and its
// automatic-report setting. This process is both the client and the backend's host, so each side
// has its own list (see AppMode); an advisor hears of each error before it is listed.
package com.intellij.diagnostic

import com.intellij.openapi.diagnostic.Attachment
import java.util.concurrent.CopyOnWriteArrayList
import com.intellij.idea.AppMode
import kotlinx.coroutines.runBlocking

abstract class AbstractMessage {
  abstract val throwable: Throwable
  abstract val message: String?
  val throwableText: String get() = throwable.stackTraceToString()

  /** The user has seen it, or it was passed on. */
  @Volatile
  var isRead: Boolean = false
}

class LogMessage(override val throwable: Throwable, override val message: String?, val attachments: List<Attachment>) : AbstractMessage() {
  val allAttachments: List<Attachment> get() = attachments
}

interface MessagePoolAdvisor {
  class BeforeEntryAddedEvent(val message: AbstractMessage)

  /** False keeps the message out of the list. */
  suspend fun beforeEntryAdded(event: BeforeEntryAddedEvent): Boolean
}

class MessagePool private constructor() {
  val messages: MutableList<LogMessage> = CopyOnWriteArrayList()
  private val advisors = CopyOnWriteArrayList<MessagePoolAdvisor>()

  fun addAdvisor(advisor: MessagePoolAdvisor) {
    advisors.add(advisor)
  }

  fun addErrorMessage(message: LogMessage) {
    val event = MessagePoolAdvisor.BeforeEntryAddedEvent(message)
    if (runBlocking { advisors.all { it.beforeEntryAdded(event) } }) messages.add(message)
  }

  /** The errors listed, less those read unless asked for; none here is ever submitted. */
  fun getFatalErrors(includeReadMessages: Boolean, includeSubmittedMessages: Boolean): List<AbstractMessage> =
    messages.filter { includeReadMessages || !it.isRead }

  companion object {
    private val client = MessagePool()
    private val host = MessagePool()

    /** The list of the side the calling code runs as. */
    @JvmStatic
    fun getInstance(): MessagePool = if (AppMode.isRemoteDevHost()) host else client
  }
}

object ExceptionAutoReportUtil {
  /** Whether errors are sent without asking; the user turns it on in the host's settings. */
  @Volatile
  var autoReportEnabled: Boolean = false

  @JvmStatic
  fun isAutoReportEnabled(): Boolean = autoReportEnabled
}
