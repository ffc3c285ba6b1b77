package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.actionSystem.Presentation

/** The presentation and place of the action whose backend component is being built. */
data class CustomComponentContext(val presentation: Presentation, val place: String)

/** Set on the building thread while the view of an action's backend component is built. */
val CUSTOM_COMPONENT_CONTEXT: ThreadLocal<CustomComponentContext?> = ThreadLocal()
