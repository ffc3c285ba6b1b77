/*
 * Handles the refresh-split-mode-token starter argument by starting the SplitModeTokenRefresher
 * service with the full raw argument list.
 */
package com.jetbrains.thinclient.starter

import com.intellij.openapi.components.service
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope

class SplitModeTokenRefreshConsumer : ThinClientStarterArgConsumer {
  companion object {
    const val ARG_NAME = "refresh-split-mode-token"
  }

  override val argName: String
    get() {
      return ARG_NAME
    }

  override fun consume(argValue: String, rawArgs: List<String>, asyncCoroutineScope: CoroutineScope?) {
    // toBoolean is true only for "true", ignoring case. Any other value, such as "1" or "yes",
    // does nothing.
    val shouldRefreshToken = argValue.toBoolean()
    if (shouldRefreshToken) {
      // initialize and launch
      application.service<SplitModeTokenRefresher>().start(rawArgs)
    }
  }
}
