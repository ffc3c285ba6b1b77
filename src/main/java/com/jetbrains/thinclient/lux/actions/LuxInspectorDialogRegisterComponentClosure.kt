/*
 * Appends every event passed to this synchronizer listener to the given list model, so the model
 * holds events in arrival order.
 */
package com.jetbrains.thinclient.lux.actions

import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.thinclient.lux.LuxEventSynchronizer
import javax.swing.DefaultListModel

class LuxInspectorDialogRegisterComponentClosure internal constructor(private val eventModel: DefaultListModel<LxEvent>) : LuxEventSynchronizer.LuxEventListener {
    override fun eventSent(event: LxEvent) {
        eventModel.addElement(event)
    }
}
