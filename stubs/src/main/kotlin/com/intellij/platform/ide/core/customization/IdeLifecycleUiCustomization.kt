// Stand-in for the host platform's customization of the application's lifecycle UI: whether the
// host may ask "exit?" before it exits. A plugin replaces it through the descriptor (service
// "com.intellij.platform.ide.core.customization.IdeLifecycleUiCustomization").
package com.intellij.platform.ide.core.customization

import com.intellij.openapi.components.service

open class IdeLifecycleUiCustomization {
  open val canShowExitConfirmation: Boolean
    get() = true

  companion object {
    @JvmStatic
    fun getInstance(): IdeLifecycleUiCustomization = service()
  }
}
