/*
 * Holder pairing a panel with a window that the caller supplies directly.
 */
package com.jetbrains.thinclient.lux.holders

import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.awt.Window

class LuxFrontendWindowHolder(override val id: Int, override val panel: LuxFrontendPanel, override val window: Window) : LuxFrontendComponentHolder()
