/*
 * Connects a Swing panel to a remote LxPanel model. Model properties such as the size limits,
 * cursor, local components and graphics configuration are advised on the lifetime and applied to
 * the panel. Panel-side changes, namely visibility, position, size and repaint requests, are
 * written back into the model. Size writes can pass through a merging queue whose time span
 * follows a registry value, so a burst of resizes collapses into one write made on the EDT.
 * Drawing is delegated to a LuxRenderer, which is refreshed when the panel becomes showing or the
 * graphics configuration changes.
 */
package com.jetbrains.thinclient.lux.adapter

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.platform.split.connection.protocol.transport.stats.TransportStatisticsData
import com.intellij.platform.split.connection.protocol.wire.WireStatsMode
import com.intellij.ui.ScreenUtil
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.codeWithMe.model.RemoteGraphicsConfigurationModel
import com.jetbrains.rd.framework.impl.startAndAdviseSuccess
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxCursor
import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxRect
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.ide.model.LxWindow
import com.jetbrains.rd.platform.codeWithMe.lux.fromLx
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.bracketIfAlive
import com.jetbrains.rd.util.lifetime.executeIfAlive
import com.jetbrains.rd.util.reactive.advise
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rd.util.reactive.view
import com.jetbrains.thinclient.lux.LuxClientService
import com.jetbrains.thinclient.lux.local.LuxFrontendLocalComponentBinder
import com.jetbrains.thinclient.lux.rendering.LuxRenderer
import com.jetbrains.thinclient.lux.rendering.LuxRendererListener
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import com.jetbrains.thinclient.ui.addDisplayChangeListener
import com.jetbrains.thinclient.unattendedHost.toModel
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Rectangle
import java.awt.event.HierarchyEvent
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LuxFrontendPanelAdapter(
  private val lifetime: Lifetime,
  private val panel: LuxFrontendPanel,
  private val model: LxPanel,
) {
  private val logger = Logger.getInstance(LuxFrontendPanelAdapter::class.java)
  /**
   * When trace is enabled for this logger, each outgoing write logs a Throwable so the call stack
   * behind the change is recorded.
   */
  private val paranoidLogger = Logger.getInstance("paranoid#" + LuxFrontendPanelAdapter::class.java.name)
  private val resizingTimespan = Registry.get("lux.resizing.component.timespan")
  /**
   * The merge window in milliseconds comes from the registry value and is kept in sync by the
   * listener registered in init.
   */
  private val resizingQueue = MergingUpdateQueue("LuxResizeEvents", resizingTimespan.asInteger(), true, MergingUpdateQueue.ANY_COMPONENT)
  /**
   * The update holds a fresh Any() identity, but canEat accepts any other ResizeUpdate, so queued
   * resizes absorb one another. run moves to the EDT because the write reads panel.size.
   */
  private inner class ResizeUpdate : Update(Any()) {
    override fun run() {
      launchOnEDT {
        doUpdateSizeForModel()
      }
    }

    override fun canEat(update: Update): Boolean {
      return update is ResizeUpdate
    }
  }

  private val renderer = LuxRenderer(lifetime, panel, model.graphics)

  private val clientService get() = LuxClientService.instance

  /**
   * Listeners see every value received from the model and every value sent to it, keyed by names
   * such as "minimumSize" or "localComponent:<location>#bounds".
   */
  val signalListeners: MutableList<LuxFrontendPanel.LuxComponentSignalListener> = mutableListOf()

  fun addRendererListener(lifetime: Lifetime, listener: LuxRendererListener) {
    // addUnique removes the listener again when the given lifetime ends.
    renderer.listeners.addUnique(lifetime, listener)
  }

  private fun notifyListenersReceived(name: String, value: Any?) {
    signalListeners.forEach { it.signalReceived(name, value) }
  }

  private fun notifyListenersSent(name: String, value: Any?) {
    signalListeners.forEach { it.signalSent(name, value) }
  }

  init {
    model.minimumSize.advise(lifetime) {
      if (logger.isTraceEnabled) {
        logger.trace("Received minimumSize: $it. Node: ${model.location}")
      }
      notifyListenersReceived("minimumSize", it)
      panel.minimumSize = it.fromLx()
      panel.revalidate()
    }

    model.maximumSize.advise(lifetime) {
      if (logger.isTraceEnabled) {
        logger.trace("Received maximumSize: $it. Node: ${model.location}")
      }
      notifyListenersReceived("maximumSize", it)
      panel.maximumSize = it.fromLx()
      panel.revalidate()
    }

    model.preferredSize.advise(lifetime) {
      if (logger.isTraceEnabled) {
        logger.trace("Received preferredSize: $it. Node: ${model.location}")
      }
      notifyListenersReceived("preferredSize", it)
      panel.preferredSize = it.fromLx()
      panel.revalidate()
      panel.repaint()

      // For a window model, pack resizes the window to the new preferred size. The bounds are then
      // clamped to the screen on a copy and assigned back.
      if (model is LxWindow) {
        (SwingUtilities.windowForComponent(panel))?.apply {
          pack()

          val fixedBounds = Rectangle(bounds)
          ScreenUtil.fitToScreen(fixedBounds)
          bounds = fixedBounds
        }
      }
    }

    model.cursor.advise(lifetime) {
      notifyListenersReceived("cursor", it)
      UIUtil.setCursor(panel, it.fromLx())
    }

    panel.addComponentListener(LuxPanelResizeListener(panel))
    panel.addHierarchyListener(LuxPanelParentListener(lifetime, panel))

    // The nested disposable drops this registry listener when the lifetime terminates.
    resizingTimespan.addListener(object: RegistryValueListener {
      override fun afterValueChanged(value: RegistryValue) {
        resizingQueue.setMergingTimeSpan(value.asInteger())
      }
    }, lifetime.createNestedDisposable())

    // view gives each local component its own lifetime, which ends when the component leaves the
    // collection, so its bindings are undone with it.
    model.localComponents.view(lifetime) { lf, _, lcModel ->
      if (logger.isTraceEnabled) {
        logger.trace("Binding local component ${lcModel::class.simpleName}. Node: ${model.location}")
      }
      notifyListenersReceived("localComponent", lcModel)
      bindLocalComponent(lf, lcModel)
    }

    panel.addHierarchyListener {
      // Only the SHOWING_CHANGED bit matters here; other hierarchy events return at once, and
      // becoming hidden does nothing.
      if (it.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() == 0L) return@addHierarchyListener
      if (panel.isShowing) {
        updateRenderer()
      }
    }

    panel.addPropertyChangeListener("graphicsConfiguration") { pe ->
      val configuration = pe.newValue as? GraphicsConfiguration ?: return@addPropertyChangeListener
      val gcModel = configuration.toModel()

      if (logger.isTraceEnabled) {
        logger.trace("graphicsConfiguration change: $model -> $gcModel")
      }

      model.graphicsConfiguration.set(gcModel)
    }

    addDisplayChangeListener(lifetime) {
      // The display-change callback may arrive off the EDT. The panel's configuration is read on
      // the EDT and skipped while it is null.
      UIUtil.invokeLaterIfNeeded {
        val gc = panel.graphicsConfiguration ?: return@invokeLaterIfNeeded
        val gcModel = gc.toModel()

        if (logger.isTraceEnabled) {
          logger.trace("display change: $model -> $gcModel")
        }

        model.graphicsConfiguration.set(gcModel)
      }
    }

    // This also fires for the values this adapter sets above, so each configuration change
    // refreshes the renderer.
    model.graphicsConfiguration.advise(lifetime) {
      updateRenderer()
    }
  }

  private fun bindLocalComponent(lifetime: Lifetime, lcModel: LxLocalComponent) {
    // The first binder whose accept returns true wins. If none accepts, the component is left
    // unbound and no listeners are attached.
    val binder = LuxFrontendLocalComponentBinder.EP_NAME.extensionList.firstOrNull {
      it.accept(lcModel)
    } ?: return
    val localComponent = binder.bind(lifetime, lcModel, panel)
    lcModel.bounds.advise(lifetime) { bounds ->
      if (logger.isTraceEnabled) {
        logger.trace("Received bounds for local component. Value: $bounds. Node: ${lcModel.location}")
      }
      notifyListenersReceived("localComponent:${lcModel.location}#bounds", bounds)
      localComponent.bounds = bounds.fromLx()
      localComponent.revalidate()
    }
    lcModel.visible.advise(lifetime) { v ->
      if (logger.isTraceEnabled) {
        logger.trace("Received visibility for local component. Value: $v. Node: ${lcModel.location}")
      }
      notifyListenersReceived("localComponent:${lcModel.location}#visible", v)
      localComponent.isVisible = v
    }
    // The component is added only if the lifetime is still alive, and it is removed when that
    // lifetime ends.
    lifetime.bracketIfAlive({
      panel.add(localComponent)
    }, {
      panel.remove(localComponent)
    })
  }

  fun setVisible(v: Boolean) {
    if (logger.isTraceEnabled) {
      logger.trace("Set visibility. Old value: ${model.visible.valueOrNull}. New value: ${v}. Node: ${model.location}")
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }
    notifyListenersSent("visible", v)
    // Showing refreshes the renderer before the model value is set, while hiding leaves the
    // renderer untouched.
    if (v) updateRenderer()
    model.visible.set(v)
  }

  fun isVisible(): Boolean {
    // Reports false until the model has received any visibility value.
    return model.visible.valueOrDefault(false)
  }

  var statisticsData: TransportStatisticsData? = null
    private set

  fun enableStatisticsGathering() {
    // require throws IllegalArgumentException unless per-entity stats are active. Otherwise the
    // model's rdid is registered for cumulative statistics.
    require(clientService.wireStats?.statsMode == WireStatsMode.PerEntity) { "Per entity stats mode is not enabled" }
    statisticsData = clientService.wireStats!!.addCumulativeEntity(model.rdid)
  }

  fun updatePositionForModel() {
    // AWT throws IllegalComponentStateException here if the panel is not showing.
    val pos = panel.locationOnScreen
    notifyListenersSent("position", pos.toLx())
    if (logger.isTraceEnabled) {
      logger.trace("Set position. Old value: ${model.position.valueOrNull}. New value: ${pos.toLx()}. Node: ${model.location}")
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }
    model.position.set(pos.toLx())
  }

  fun updateSizeForModel() {
    val size = panel.size
    // Nothing is sent when the model already holds this size, for example a panel of 800x600
    // against a model value of 800x600.
    if (size.toLx() == model.size.valueOrNull) return
    val sizeNotSet = model.size.valueOrNull == null
    val layoutByClient = model.layoutSource == LuxLayoutSource.Frontend
    // Panels laid out by the frontend are made visible on their first differing size.
    if (layoutByClient && !isVisible()) setVisible(true)
    // The first size and any size under a zero time span are written at once. With a span of 100
    // and a size already set, the write is queued instead.
    if (sizeNotSet || resizingTimespan.asInteger() == 0) {
      doUpdateSizeForModel()
    }
    else {
      resizingQueue.queue(ResizeUpdate())
    }
  }

  private fun doUpdateSizeForModel() {
    // Because panel.size is read again here, a queued update sends the size current when it runs,
    // not the size at queue time.
    val size = panel.size
    // Degenerate sizes are never sent; for example 1x600 or 0x0 returns early.
    if (size.width <= 1 || size.height <= 1) return
    notifyListenersSent("size", size.toLx())
    if (logger.isTraceEnabled) {
      logger.trace("Set size. Old value: ${model.size.valueOrNull}. New value: ${size.toLx()}. Node: ${model.location}")
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }
    model.size.set(size.toLx())
  }

  fun updateRenderer() {
    // Once the lifetime has terminated this becomes a no-op.
    lifetime.executeIfAlive {
      renderer.updateRenderer()
    }
  }

  fun paintComponent(g: Graphics) {
    renderer.draw(g as Graphics2D)
  }

  protected fun launchOnEDT(runnable: () -> Unit): Job {
    // The job runs in the lifetime's scope, so it is cancelled with the lifetime. Modality any
    // lets it run while modal dialogs are open.
    return lifetime.coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement(), block = LuxFrontendPanelAdapterLaunchOnEDTClosure(runnable))
  }

  internal fun forceHostToRepaint(repaintFinishCb: (() -> Unit)? = null) {
    notifyListenersSent("forceRepaint", null)
    if (logger.isTraceEnabled) {
      logger.trace("ForceRepaint started. Node: ${model.location}")
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }
    // The callback runs only on a successful reply. With lux.scheduled.drawing it is deferred to
    // the EDT via invokeLater; otherwise it runs on the thread that delivers the result.
    model.requestRepaint.startAndAdviseSuccess(Unit) {
      if (logger.isTraceEnabled) {
        logger.trace("ForceRepaint finished. Node: ${model.location}")
      }
      repaintFinishCb?.let {
        if (Registry.`is`("lux.scheduled.drawing")) {
          SwingUtilities.invokeLater { it() }
        }
        else {
          it()
        }
      }
    }
  }

  internal val bitmapSizeInBytes
    get() = renderer.getBitmapSizeInBytes()

  override fun toString(): String {
    return "${this::class.java.simpleName}(luxId=${panel.luxId})"
  }
}
