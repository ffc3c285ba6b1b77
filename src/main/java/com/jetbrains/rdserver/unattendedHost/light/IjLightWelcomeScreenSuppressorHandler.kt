/*
 * In ijLight mode it supplies a no-project handler that opens nothing. Otherwise it returns null,
 * so this handler does not take part.
 */
package com.jetbrains.rdserver.unattendedHost.light

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.NoProjectStateHandler

internal class IjLightWelcomeScreenSuppressorHandler : NoProjectStateHandler {
  override fun createHandler(): (suspend () -> Project?)? {
    return when (service<BackendIjLightService>().isIjLightBackend) {
      true -> ({ null })
      false -> null
    }
  }
}
