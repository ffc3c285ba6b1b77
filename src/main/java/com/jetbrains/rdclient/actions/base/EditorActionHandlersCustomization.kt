/*
 * Supplies, as a service, the flag that enables backend editor action handlers.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry

open class EditorActionHandlersCustomization {
  companion object {
    val instance: EditorActionHandlersCustomization get() = service()
  }

  /**
   * Reads the registry value on each access; subclasses may override it.
   */
  open val isEnabled: Boolean get() = Registry.`is`("rdclient.backend.actionHandlers")
}
