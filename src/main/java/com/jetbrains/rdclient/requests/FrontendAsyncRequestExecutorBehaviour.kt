/*
 * Application-wide service whose open hook tells whether request batching is supported; it returns
 * true unless a subclass overrides it.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.components.service
import com.intellij.util.application

open class FrontendAsyncRequestExecutorBehaviour {

  open fun supportBatching(): Boolean = true

  companion object {
    fun getInstance(): FrontendAsyncRequestExecutorBehaviour {
      return application.service<FrontendAsyncRequestExecutorBehaviour>()
    }
  }
}
