/*
 * Holder for a LuxFrontendDialog that exposes the dialog's window, so the holder is indexed by
 * window as well as by id and panel.
 */
package com.jetbrains.thinclient.lux.holders

import com.jetbrains.thinclient.lux.swing.LuxFrontendDialog
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.awt.Window

class LuxFrontendDialogHolder(override val id: Int, override val panel: LuxFrontendPanel, val dialog: LuxFrontendDialog) : LuxFrontendComponentHolder() {
  override val window: Window = dialog.window
}
