/*
 * Holder for a bare panel with no window, so it is indexed only by id and panel.
 */
package com.jetbrains.thinclient.lux.holders

import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel

class LuxFrontendPanelHolder(override val id: Int, override val panel: LuxFrontendPanel) : LuxFrontendComponentHolder() {
  override val window: Nothing? = null
}
