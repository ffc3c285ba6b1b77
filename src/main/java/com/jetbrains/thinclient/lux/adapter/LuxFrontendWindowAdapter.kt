/*
 * Mirrors an LxWindow model onto an AWT window. Position and focusable state flow from the model
 * into the window once init is called. Visibility follows the model only after
 * subscribeVisibilityChange is called separately. When lifetime terminates, the window is
 * disposed. reenterLock wraps the window move so that subclasses can see when a move is in
 * progress.
 */
package com.jetbrains.thinclient.lux.adapter

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.LxWindow
import com.jetbrains.rd.platform.codeWithMe.lux.contentPaneToWindowLocation
import com.jetbrains.rd.platform.codeWithMe.lux.fromLxInt
import com.jetbrains.rd.platform.util.noReenter
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.awt.Window

open class LuxFrontendWindowAdapter(
  protected val lifetime: Lifetime,
  protected val panel: LuxFrontendPanel,
  protected val window: Window,
  protected val model: LxWindow,
) {
  protected val logger = Logger.getInstance(LuxFrontendWindowAdapter::class.java)
  protected val paranoidLogger = Logger.getInstance("paranoid#${LuxFrontendWindowAdapter::class.java.name}")

  protected var reenterLock = false
    private set

  internal open fun init(): Unit = run {
    model.position.advise(lifetime) {
      // While synchronizePosition is false, position updates from the model are dropped rather
      // than deferred.
      if (!synchronizePosition) return@advise

      // If the window is showing and the panel already sits at the received screen point, no move
      // is made.
      if (window.isShowing && panel.locationOnScreen == it.fromLxInt())
        return@advise

      if (logger.isTraceEnabled)
        logger.trace("Received position: $it. Node: ${model.location}")

      ::reenterLock.noReenter {
        // The model position is for the panel, so it is converted to the outer window's location
        // before moving.
        window.setLocation(window.contentPaneToWindowLocation(it.fromLxInt()))
      }
    }

    model.focusableWindowState.advise(lifetime) {
      window.focusableWindowState = it
    }

    lifetime.onTerminationIfAlive {
      dispose()
    }
  }

  var synchronizePosition = true

  fun subscribeVisibilityChange(): Unit = model.visible.advise(lifetime) {
    // setVisible runs only when the window's state differs, so repeating a value neither re-shows
    // the window nor raises it.
    if (window.isShowing != it) {
      setVisible(it)
    }
  }

  open fun dispose() = window.dispose()

  protected open fun setVisible(v: Boolean) {
    if (logger.isTraceEnabled) {
      logger.trace("Set visibility. Old value: ${model.visible.valueOrNull}. New value: $v. Node: ${model.location}")
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }
    window.isVisible = v

    if (v) {
      window.toFront()
    }
  }

  override fun toString(): String = "${this::class.simpleName}(luxId=${panel.luxId})"
}
