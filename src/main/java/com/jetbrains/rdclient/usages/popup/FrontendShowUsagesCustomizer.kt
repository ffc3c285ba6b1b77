package com.jetbrains.rdclient.usages.popup

import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.RdShowUsagesSession

/**
 * What a product changes in the Show Usages popup of backend sessions: its title, and whether a
 * scope chosen in it is searched on the frontend (a new handler) or sent to the backend.
 */
open class FrontendShowUsagesCustomizer {
  open fun getTitle(session: RdShowUsagesSession): String = session.title

  /**
   * False by default: a scope chosen in the popup is sent to the backend.
   */
  open fun changeScopeOnFrontend(): Boolean = false

  companion object {
    /**
     * An application service, so one customizer serves every session.
     */
    fun getInstance(): FrontendShowUsagesCustomizer = service()
  }
}
