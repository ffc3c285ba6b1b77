package com.jetbrains.rdclient.actions.base

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import kotlinx.coroutines.CompletableDeferred
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The backend's answer for the actions of one expansion or input event, handed down the coroutine
 * context so that nested updates use it instead of asking again. A null answer means there is none.
 */
class AsyncActionGroupExpandResponseElement(
  response: CompletableDeferred<AsyncActionGroupExpandResponse?>,
) : AbstractCoroutineContextElement(AsyncActionGroupExpandResponseElement) {
  /**
   * Shared by every nested update of the same event, so the backend is asked once.
   */
  val value: CompletableDeferred<AsyncActionGroupExpandResponse?> = response

  /**
   * The companion is the key, so the element is found with
   * context[AsyncActionGroupExpandResponseElement].
   */
  companion object : CoroutineContext.Key<AsyncActionGroupExpandResponseElement>
}
