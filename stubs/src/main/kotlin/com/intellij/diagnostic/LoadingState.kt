// Stand-in for the host platform's start-up states: the stand-in's application is fully loaded once
// it exists.
package com.intellij.diagnostic

import com.intellij.openapi.application.ApplicationManager

enum class LoadingState {
  COMPONENTS_LOADED;

  val isOccurred: Boolean
    get() = runCatching { ApplicationManager.getApplication() }.isSuccess
}
