/*
 * Tells whether the inspector dialog has a selected component, as a UI predicate that re-evaluates
 * and notifies its listener after each selection change.
 */
package com.jetbrains.thinclient.lux.actions

import com.intellij.ui.layout.ComponentPredicate

class LuxInspectorDialogIsComponentSelectedClosure internal constructor(private val dialog: LuxInspectorDialog) : ComponentPredicate() {
    override fun addListener(listener: (Boolean) -> Unit) {
        dialog.selectedComponent.afterChange {
            listener(invoke())
        }
    }

    override fun invoke(): Boolean {
        return dialog.selectedComponent.get() != null
    }
}
