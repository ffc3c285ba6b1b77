/*
 * Keeps an off-screen RGB bitmap sized to the panel in device pixels, so drawing commands render
 * into it at full screen resolution and painting copies it back scaled down. recreateBuffer must
 * succeed before createGraphics or draw do anything; until then they return null or draw nothing.
 * A resize keeps the old pixels in the top-left corner and fills the rest with the panel
 * background.
 */
package com.jetbrains.thinclient.lux.rendering

import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel

import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.awt.image.DataBuffer

internal class LuxBufferedImageBufferManager(val component: LuxFrontendPanel) : LuxBufferManager {
  private var bitmapBuffer: BufferedImage? = null

  /**
   * The horizontal scale of the screen transform is used for both axes; it is 1 while the panel
   * has no graphics configuration.
   */
  private val scaleFactor: Float
    get() = component.graphicsConfiguration?.defaultTransform?.getScaleX()?.toFloat() ?: 1f

  override fun hasBuffer(): Boolean {
    return bitmapBuffer != null
  }

  override fun recreateBuffer(): Boolean {
    val targetDimensions = component.size
    if (targetDimensions.width == 0 || targetDimensions.height == 0) {
      return false
    }

    val currentBitmap = bitmapBuffer
    val scale = scaleFactor

    if (logger.isTraceEnabled) {
      logger.trace("Target dimensions: $targetDimensions, scale: $scale")
    }

    // Example: a 400x300 panel at scale 1.5 gives a 600x450 bitmap; toInt drops any fraction.
    val newWidth = (targetDimensions.width * scale).toInt()
    val newHeight = (targetDimensions.height * scale).toInt()

    if (newWidth < 0 || newHeight < 0) {
      logger.warn("Invalid bitmap size: $newWidth x $newHeight")
      return false
    }

    // An unchanged size returns false, so the renderer skips the replay, listener calls and host
    // repaint it ties to a new buffer.
    if (currentBitmap != null) {
      if (currentBitmap.width == newWidth && currentBitmap.height == newHeight) {
        return false
      }
    }

    if (logger.isTraceEnabled) {
      logger.trace("Recreating bitmap: $newWidth x $newHeight")
    }

    val newBitmap = BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB)
    val graphics = newBitmap.graphics
    graphics.color = component.background
    graphics.fillRect(0, 0, newWidth, newHeight)
    graphics.drawImage(currentBitmap, 0, 0, null)

    graphics.dispose()
    bitmapBuffer = newBitmap

    return true
  }

  override val bufferSizeInBytes: Long
    get() {
      val rasterBuffer = bitmapBuffer?.raster?.dataBuffer ?: return 0L
      // The raster size counts elements, and getDataTypeSize gives bits, so it is divided by 8 for
      // bytes.
      return rasterBuffer.size.toLong() * DataBuffer.getDataTypeSize(rasterBuffer.dataType) / 8
    }

  override fun createGraphics(): Graphics2D? {
    return bitmapBuffer?.createGraphics()
  }

  override fun draw(g: Graphics2D) {
    val bitmapBuffer = bitmapBuffer ?: return
    val gg = g.create() as Graphics2D
    try {
      // Undoing the device scale makes the device-pixel bitmap cover exactly the panel's logical
      // size.
      gg.scale(1.0 / scaleFactor, 1.0 / scaleFactor)
      gg.drawImage(bitmapBuffer, 0, 0, null)
    } finally {
      gg.dispose()
    }
  }

  /**
   * Nothing to dispose here
   */
  override fun dispose() {
  }
}
