/*
 * Tints every Lux frontend panel with a translucent color while isHighlighted is on. register must
 * be called with the client service. It hooks each added panel's renderer so the whole panel is
 * filled with color after its bitmap buffer is drawn, and it repaints all panels whenever the
 * color or alpha registry key changes. The color is stored as two registry values, RGB and alpha,
 * so the color setter writes both keys.
 */
package com.jetbrains.thinclient.lux.service

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.ui.JBColor
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.swing.fillRect
import com.jetbrains.thinclient.lux.LuxClientService
import com.jetbrains.thinclient.lux.holders.LuxFrontendComponentHolder
import com.jetbrains.thinclient.lux.holders.LuxFrontendComponentsListener
import com.jetbrains.thinclient.lux.rendering.LuxRendererListener

import java.awt.Color
import java.awt.Graphics2D
import java.awt.Rectangle

@Service
class LuxHighlighterService : LifetimedService() {
    companion object {
        @JvmStatic
        val instance: LuxHighlighterService
            get() = service()
    }

    private val registryColor = Registry.get("lux.highlight.color")
    private val registryAlpha = Registry.get("lux.highlight.alpha")

    /**
     * Falls back to green when the registry value is not a parseable color.
     */
    private val solidColor: Color get() = registryColor.asColor(JBColor.green)!!
    private val alpha get() = registryAlpha.asInteger()

    /**
     * Joins RGB from one key with alpha from the other, for example #00FF00 with alpha 40 gives
     * Color(0, 255, 0, 40).
     */
    var color: Color
        get() = solidColor.let { Color(it.red, it.green, it.blue, alpha) }
        set(v) {
            // Writes RGB as six uppercase hex digits, for example Color(255, 128, 0) becomes
            // #FF8000, and the alpha goes to its own key.
            registryColor.setValue(String.format("#%02X%02X%02X", v.red, v.green, v.blue))
            registryAlpha.setValue(v.alpha.toString())
        }

    var isHighlighted: Boolean = false
        set(v) {
            field = v
            repaintAll()
        }

    fun register(clientService: LuxClientService) {
        clientService.addComponentListener(serviceLifetime, object : LuxFrontendComponentsListener {
            override fun componentAdded(holder: LuxFrontendComponentHolder) {
                holder.panel.addRendererListener(serviceLifetime, object : LuxRendererListener() {
                    override fun afterBitmapBufferDrawn(g: Graphics2D) {
                        // The listener stays installed while highlighting is off and just skips
                        // drawing, so toggling needs only a repaint.
                        if (!isHighlighted) return

                        g.fillRect(Rectangle(0, 0, holder.panel.width, holder.panel.height), color)
                    }
                })
            }

            override fun componentRemoved(component: LuxFrontendComponentHolder) {
            }
        })

        val repaintListener = object : RegistryValueListener {
            override fun afterValueChanged(value: RegistryValue) {
                repaintAll()
            }
        }
        // Each key's listener gets its own disposable nested in the service lifetime.
        registryColor.addListener(repaintListener, serviceLifetime.createNestedDisposable())
        registryAlpha.addListener(repaintListener, serviceLifetime.createNestedDisposable())
    }

    private fun repaintAll() {
        // Repaints the panels the client service currently holds, so their renderer listeners draw
        // or skip the tint.
        LuxClientService.instance.allComponents.forEach { it.panel.repaint() }
    }
}
