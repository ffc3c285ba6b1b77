package com.jetbrains.thinclient.lux.rendering

import com.jetbrains.rd.ide.model.LxDrawOperation

import java.awt.Graphics2D

/**
 * Notifications about what renderer did.
 */
abstract class LuxRendererListener {
  /**
   * Notification about what draw operation was applied
   */
  open fun afterDrawOperationAppliedOnBuffer(operation: LxDrawOperation) {}

  /**
   * Notification about what graphics were rendered with
   */
  open fun afterBitmapBufferDrawn(g: Graphics2D) {}

  /**
   * Notification that bitmap buffer was created
   */
  open fun afterBitmapBufferCreated() {}
}
