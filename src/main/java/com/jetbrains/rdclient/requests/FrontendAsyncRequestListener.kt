package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.RdResponse

/**
 * Told, on the application's message bus, how the requests of a client session go: submitted to
 * the queue, sent to the backend, answered, and when something went wrong.
 */
interface FrontendAsyncRequestListener {
  /**
   * Called once for each request as it joins the session's queue, before it is sent.
   */
  fun requestSubmitted(session: ClientAppSession, request: FrontendAsyncRequest) {}

  fun requestsSent(session: ClientAppSession, requests: List<FrontendAsyncRequest>) {}

  fun requestCompleted(session: ClientAppSession, request: FrontendAsyncRequest, response: RdResponse) {}

  /** After a batch of responses was handled, the queue moved on. */
  fun responsesExecuted(session: ClientAppSession, responses: List<RdResponse>) {}

  /**
   * Reports a failure in the session's request handling; the listener is told of it here rather
   * than through the request.
   */
  fun problemOccurred(session: ClientAppSession, throwable: Throwable) {}

  companion object {
    /**
     * Application level: one topic serves every client session, so each callback names the session
     * it is about.
     */
    @Topic.AppLevel
    val TOPIC: Topic<FrontendAsyncRequestListener> = Topic(FrontendAsyncRequestListener::class.java)
  }
}
