/*
 * A layout-less, non-opaque Swing panel standing for one LxPanel model, which delegates painting,
 * sizing, positioning, statistics and renderer updates to a LuxFrontendPanelAdapter. Key events
 * are routed to a LuxEventSynchronizer attached for the panel's lifetime, while
 * processExternalKeyBindings still exposes the ordinary JPanel key handling. Listener
 * registrations are bounded by both the caller's lifetime and the panel's own.
 */
package com.jetbrains.thinclient.lux.swing

import com.intellij.ide.KeyboardAwareFocusOwner
import com.intellij.ide.ui.UISettings
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.protocol.transport.stats.TransportStatisticsData
import com.intellij.ui.JBColor
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.thinclient.lux.LuxEventSynchronizer
import com.jetbrains.thinclient.lux.adapter.LuxFrontendPanelAdapter
import com.jetbrains.thinclient.lux.rendering.LuxRendererListener
import java.awt.Graphics
import java.awt.event.KeyEvent
import java.awt.im.InputMethodRequests
import javax.swing.JPanel

class LuxFrontendPanel(
  val lifetime: Lifetime,
  val luxId: Int,
  val model: LxPanel,
) : JPanel(null), KeyboardAwareFocusOwner {
  private val adapter: LuxFrontendPanelAdapter = LuxFrontendPanelAdapter(this.lifetime, this, this.model)
  internal var inputMethodRequests: InputMethodRequests? = null

  val eventSynchronizer = LuxEventSynchronizer(this.lifetime, this.model)

  init {
    isOpaque = false
    isFocusable = model.focusableOnFrontend
    // With traversal keys disabled, Tab and similar keys reach this panel as key events instead of
    // moving focus.
    focusTraversalKeysEnabled = false
    UISettings.setupComponentAntialiasing(this)
    background = JBColor.PanelBackground
    border = null
    eventSynchronizer.attachPanel(this.lifetime, this)
  }

  val statisticsData: TransportStatisticsData? get() = adapter.statisticsData
  fun enableStatisticsGathering() = adapter.enableStatisticsGathering()
  fun forceHostToRepaint(repaintFinishCb: (() -> Unit)? = null) = adapter.forceHostToRepaint(repaintFinishCb)

  fun addSignalListener(lifetime: Lifetime, listener: LuxComponentSignalListener) {
    // The registration lasts only while both lifetimes are alive and ends at whichever terminates
    // first.
    adapter.signalListeners.addUnique(lifetime.intersect(this.lifetime), listener)
  }

  fun addRendererListener(lifetime: Lifetime, listener: LuxRendererListener) =
    adapter.addRendererListener(lifetime.intersect(this.lifetime), listener)

  fun updatePositionForModel() {
    if (isShowing) {
      adapter.updatePositionForModel()
    }
  }

  fun updateSizeForModel() {
    adapter.updateSizeForModel()
  }

  override fun paintComponent(g: Graphics) {
    // Paints nothing once the panel's lifetime has terminated.
    lifetime.executeIfAlive {
      adapter.paintComponent(g)
    }
  }

  override fun doLayout() {
    super.doLayout()
    // Size is pushed to the model only while the panel is on screen, but the renderer is updated
    // on every layout pass.
    if (isShowing) {
      updateSizeForModel()
    }
    adapter.updateRenderer()
  }

  /**
   * Returns true for every event not classified as client-only, so the IDE key dispatcher skips
   * it.
   */
  override fun skipKeyEventDispatcher(event: KeyEvent): Boolean = !LuxEventSynchronizer.isClientOnly(event)

  override fun processKeyEvent(e: KeyEvent) = eventSynchronizer.processKeyEvent(e)
  /**
   * Runs the inherited JPanel key processing that processKeyEvent above replaces with the
   * synchronizer.
   */
  fun processExternalKeyBindings(e: KeyEvent) = super.processKeyEvent(e)

  /**
   * Returns whatever was assigned to the internal field; null means the panel offers no input
   * method support.
   */
  override fun getInputMethodRequests(): InputMethodRequests? = inputMethodRequests

  internal val bitmapSizeInBytes: Long
    get() = adapter.bitmapSizeInBytes

  companion object {
    private val logger = logger<LuxFrontendPanel>()
  }

  interface LuxComponentSignalListener {
    fun signalSent(name: String, value: Any?)
    fun signalReceived(name: String, value: Any?)
  }
}
