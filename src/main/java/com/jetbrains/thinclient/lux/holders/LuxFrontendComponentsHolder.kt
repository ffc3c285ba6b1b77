/*
 * Indexes registered component holders by id, panel and window, and keeps the three maps in step
 * through add and remove. Listeners are told of each change, and a holder added with a Lifetime is
 * removed when that lifetime ends.
 */
package com.jetbrains.thinclient.lux.holders

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.awt.Window

class LuxFrontendComponentsHolder {
  private val idMap = HashMap<Int, LuxFrontendComponentHolder>()
  private val panelMap = HashMap<LuxFrontendPanel, LuxFrontendComponentHolder>()
  private val windowMap = HashMap<Window, LuxFrontendComponentHolder>()

  val listeners: MutableList<LuxFrontendComponentsListener> = ArrayList()

  /**
   * Listeners run before the maps are updated, so during componentAdded the holder cannot yet be
   * looked up. An existing entry with the same id, panel or window is replaced.
   */
  fun add(lifetime: Lifetime, component: LuxFrontendComponentHolder) {
    for (it in listeners) it.componentAdded(component)

    idMap[component.id] = component
    panelMap[component.panel] = component
    component.window?.let { windowMap[it] = component }

    lifetime.onTerminationIfAlive {
      remove(component)
    }
  }

  fun remove(component: LuxFrontendComponentHolder) {
    for (it in listeners) it.componentRemoved(component)

    idMap.remove(component.id)
    panelMap.remove(component.panel)
    component.window?.let { windowMap.remove(it) }
  }

  operator fun contains(id: Int): Boolean = idMap.containsKey(id)

  operator fun get(id: Int): LuxFrontendComponentHolder? = idMap[id]

  operator fun get(window: Window): LuxFrontendComponentHolder? = windowMap[window]

  operator fun get(panel: LuxFrontendPanel): LuxFrontendComponentHolder? = panelMap[panel]

  /**
   * Returns a copy, so callers may iterate while holders are added or removed.
   */
  fun all(): List<LuxFrontendComponentHolder> = idMap.values.toList()

  fun allIds(): List<Int> = idMap.keys.toList()
}
