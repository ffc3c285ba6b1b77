/*
 * Draws an overlay over the Swing components of each open IDE window while isHighlighted is true.
 * Setting the flag tears down the previous overlay through one parent disposable. If the flag is
 * on, it adds a glass-pane painter to each current window and keeps an AWT listener that adds one
 * to windows seen later. A root-pane client property stops a second painter from going onto the
 * same pane, and that property is cleared when the disposable goes. On each paint, the painter
 * walks the window's showing components and hands every JComponent, with its ancestor chain, to
 * AreaPainter, then paints.
 */
package com.jetbrains.thinclient.lux.service

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.ui.Painter
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeGlassPane
import com.intellij.util.containers.TreeTraversal
import com.intellij.util.ui.StartupUiUtil
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.platform.util.idea.LifetimedService

import java.awt.AWTEvent
import java.awt.Component
import java.awt.Graphics2D
import java.awt.Window

import javax.swing.JComponent
import javax.swing.RootPaneContainer

@Service
class BeControlHighlighterService : LifetimedService() {
    companion object {
        val instance: BeControlHighlighterService
            get() = service()
    }

    /**
     * Every assignment, even of the same value, rebuilds the overlay from scratch through
     * repaintAll.
     */
    var isHighlighted: Boolean = false
        set(v) {
            field = v
            repaintAll()
        }

    private var highlightDisposable: Disposable? = null

    private fun repaintAll() {
        // Disposing the old disposable removes its painters, its AWT listener and its
        // client-property flags together, so each toggle starts with no overlay.
        highlightDisposable?.let { Disposer.dispose(it) }
        highlightDisposable = null

        if (!isHighlighted) {
            return
        }
        // Parented to the service, so disposing the service also removes the overlay.
        val disposable = Disposer.newDisposable(this).also { highlightDisposable = it }

        for (window in Window.getWindows()) {
            installWindowRenderer(window, disposable)
        }

        // Window, component and window-state events from any window try the install again, and the
        // client-property check turns repeats for a covered pane into no-ops.
        StartupUiUtil.addAwtListener(AWTEvent.WINDOW_EVENT_MASK or AWTEvent.COMPONENT_EVENT_MASK or AWTEvent.WINDOW_STATE_EVENT_MASK, disposable) {
            val window = it.source as? Window ?: return@addAwtListener
            installWindowRenderer(window, disposable)
        }
    }

    private fun installWindowRenderer(window: Window, disposable: Disposable) {
        val rootPaneContainer = window as? RootPaneContainer ?: return
        val rootPane = rootPaneContainer.rootPane ?: return
        val glassPane = rootPane.glassPane as? IdeGlassPane ?: return

        // do not paint same root pane twice
        if (rootPane.getClientProperty("BeControlHighlighterService") == true) return
        rootPane.putClientProperty("BeControlHighlighterService", true)
        Disposer.register(disposable) {
            rootPane.putClientProperty("BeControlHighlighterService", null)
        }
        glassPane.addPainter(null, BeControlPainter(window), disposable)
    }

    class BeControlPainter(val window: Window): Painter {
        override fun needsRepaint(): Boolean = true

        override fun addListener(listener: Painter.Listener) {}

        override fun removeListener(listener: Painter.Listener?) {}

        override fun paint(drawComponent: Component, g: Graphics2D) {
            try {
                if (!window.isShowing) return

                val areaPainter = AreaPainter(drawComponent, g)
                val iterator: TreeTraversal.TracingIt<Component> = UIUtil.uiTraverser(window)
                    .expandAndFilter { it.isShowing }.preOrderDfsTraversal().typedIterator()
                while (iterator.hasNext()) {
                    val component = iterator.next()
                    // Non-Swing or hidden components are still walked through but are not handed
                    // to the painter.
                    if (component !is JComponent || !component.isShowing) continue

                    val ancestors = iterator.backtrace()
                    areaPainter.handleComponent(component, ancestors)
                }
                areaPainter.paint()
            } catch (e: Exception) {
                logger<BeControlHighlighterService>().error(e)
            }
        }
    }
}
