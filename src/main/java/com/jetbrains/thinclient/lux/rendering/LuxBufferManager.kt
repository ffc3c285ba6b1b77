package com.jetbrains.thinclient.lux.rendering

import java.awt.Graphics2D

/**
 * The drawing surface of a panel: the renderer draws the backend's operations into it, and it is
 * painted on the panel.
 */
internal interface LuxBufferManager {
  /**
   * While this is false, createGraphics answers null, so drawing has to wait for recreateBuffer.
   */
  fun hasBuffer(): Boolean

  /**
   * Creates the buffer at the component's size, or replaces it when the size changed.
   *
   * @return whether a new buffer was made
   */
  fun recreateBuffer(): Boolean

  val bufferSizeInBytes: Long

  /**
   * A graphics that draws into the buffer, or null while there is no buffer; the caller disposes it.
   */
  fun createGraphics(): Graphics2D?

  fun draw(g: Graphics2D)

  fun dispose()
}
