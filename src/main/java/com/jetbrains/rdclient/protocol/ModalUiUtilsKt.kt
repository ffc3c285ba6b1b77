/*
 * Before a dialog is shown or an action runs, protocol pumping is permitted for the dialog's
 * window, or its root pane if there is no window, for as long as the dialog's disposable lives. On
 * any throwable, including the AssertionError raised when neither component exists, the disposable
 * is disposed and the throwable rethrown.
 */
package com.jetbrains.rdclient.protocol

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer

fun DialogWrapper.showProtocolBasedDialog() {
  try {
    val componentForModality = this.window ?: this.rootPane
                               ?: throw AssertionError("An attempt to show a dialog which doesn't provide any component for modality state")
    val plugin = IPermittedModalities.getInstance()
    plugin.allowPumpProtocolForComponent(componentForModality, this.disposable)

    this.show()
  }
  catch (t: Throwable) {
    Disposer.dispose(this.disposable)
    throw t
  }
}


inline fun <TDialog : DialogWrapper> TDialog.withPumpProtocol(action: TDialog.() -> Unit) {
  try {
    val componentForModality = this.window ?: this.rootPane
                               ?: throw AssertionError("An attempt to show a dialog which doesn't provide any component for modality state")
    val plugin = IPermittedModalities.getInstance()
    plugin.allowPumpProtocolForComponent(componentForModality, this.disposable)

    action()
  }
  catch (t: Throwable) {
    Disposer.dispose(this.disposable)
    throw t
  }
}
