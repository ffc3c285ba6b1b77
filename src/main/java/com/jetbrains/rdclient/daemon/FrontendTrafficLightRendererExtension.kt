/*
 * Defines an extension point for a pluggable traffic-light renderer that reports availability,
 * supplies a tooltip and paints into a component.
 */
package com.jetbrains.rdclient.daemon

import com.intellij.openapi.extensions.ExtensionPointName
import java.awt.Component
import java.awt.Graphics
import java.awt.Rectangle

interface FrontendTrafficLightRendererExtension {
    companion object {
        /**
         * Implementations are looked up under this registered extension point id.
         */
        val EP_NAME = ExtensionPointName.create<FrontendTrafficLightRendererExtension>("com.intellij.rdclient.frontendTrafficLightRendererExtension")
    }

    fun isAvailable(): Boolean
    val tooltip: String
    fun paint(c: Component?, g: Graphics?, r: Rectangle?)
}
