/*
 * Exposes a one-shot application-level Deferred that completes on the first call to editorInit()
 * or welcomeScreenShown(). A CompletableDeferred completes only once, so later calls have no
 * effect.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

@Service(Service.Level.APP)
class FrontendDelayedInitializers {
  private val editorDeferred = CompletableDeferred<Unit>()
  val editorInit: Deferred<Unit> = editorDeferred

  internal fun editorInit() {
    editorDeferred.complete(Unit)
  }

  internal fun welcomeScreenShown() {
    editorDeferred.complete(Unit)
  }

  companion object {
    fun getInstance(): FrontendDelayedInitializers {
      return service()
    }
  }
}
