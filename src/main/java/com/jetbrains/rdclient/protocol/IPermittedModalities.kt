package com.jetbrains.rdclient.protocol

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.Dialog
import java.awt.KeyboardFocusManager
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Which modal contexts may pump the protocol: while a modal dialog is shown, protocol messages are
 * processed only for the components allowed here.
 */
interface IPermittedModalities {
  /** Allows pumping under the modal dialog that is active now, for as long as it is shown. */
  fun allowPumpProtocolUnderCurrentModality()

  /** Allows pumping under the modal context of the component until the disposable is disposed. */
  fun allowPumpProtocolForComponent(component: Component, disposable: Disposable)

  companion object {
    // Resolves the application-level service on each call.
    fun getInstance(): IPermittedModalities = service()
  }
}

internal class FrontendPermittedModalities : IPermittedModalities {
  /**
   * Copy-on-write lets the set be read while it changes, and each component is held at most once.
   */
  private val permittedComponents = CopyOnWriteArraySet<Component>()

  /** Outside of any modal dialog the protocol always pumps, so there is nothing to allow. */
  override fun allowPumpProtocolUnderCurrentModality() {
    val modalDialog = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow as? Dialog ?: return
    // Only modal dialogs are recorded.
    if (!modalDialog.isModal) return
    // add returns false for a dialog that is already permitted, so its close listener is attached
    // only once.
    if (permittedComponents.add(modalDialog)) {
      modalDialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) {
          permittedComponents.remove(modalDialog)
          // The listener removes itself, so the dialog holds no reference to it after closing.
          modalDialog.removeWindowListener(this)
        }
      })
    }
  }

  override fun allowPumpProtocolForComponent(component: Component, disposable: Disposable) {
    permittedComponents.add(component)
    // The set holds each component once. If both methods add the same component, whichever removal
    // comes first ends the permission.
    Disposer.register(disposable) { permittedComponents.remove(component) }
  }
}
