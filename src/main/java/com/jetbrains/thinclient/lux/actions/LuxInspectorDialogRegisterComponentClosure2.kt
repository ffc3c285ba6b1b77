/*
 * Logs component signals into a string list model, tagging each with [SEND] or [RECV] plus its
 * name and value; a null value appears as the text null.
 */
package com.jetbrains.thinclient.lux.actions

import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import javax.swing.DefaultListModel

class LuxInspectorDialogRegisterComponentClosure2 internal constructor(private val signalModel: DefaultListModel<String>) : LuxFrontendPanel.LuxComponentSignalListener {
    override fun signalSent(name: String, value: Any?) {
        signalModel.addElement("[SEND] $name: $value")
    }

    override fun signalReceived(name: String, value: Any?) {
        signalModel.addElement("[RECV] $name: $value")
    }
}
