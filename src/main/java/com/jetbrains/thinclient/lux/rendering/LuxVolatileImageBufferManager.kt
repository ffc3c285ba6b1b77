package com.jetbrains.thinclient.lux.rendering

import com.intellij.util.ui.UIUtil
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel

import java.awt.Component
import java.awt.Graphics2D
import java.awt.image.VolatileImage

/**
 * VolatileImage may be kept in video memory and can lose its contents at any time, so every use
 * revalidates it.
 */
internal class LuxVolatileImageBufferManager(val component: LuxFrontendPanel) : LuxBufferManager {
  private var buffer: VolatileImage? = null

  override fun hasBuffer(): Boolean {
    return buffer != null
  }

  override fun recreateBuffer(): Boolean {
    return recreateBuffer(onlyIfSizeDiffers = true)
  }

  /**
   * Creates new buffer if necessary, using component dimensions
   *
   * @param onlyIfSizeDiffers pass false to recreate the buffer when it is invalid even if size hasn't changed
   * @return whether buffer was recreated
   */
  private fun recreateBuffer(onlyIfSizeDiffers: Boolean): Boolean {
    val newWidth = component.width
    val newHeight = component.height
    if (newWidth <= 0 || newHeight <= 0) {
      if (logger.isTraceEnabled) {
        logger.trace("Empty bounds, not recreating buffer: $newWidth x $newHeight")
      }
      return false
    }

    val oldBuffer = buffer
    if (oldBuffer != null) {
      // When onlyIfSizeDiffers is false, a same-size buffer is still replaced, because the old one
      // has become invalid.
      if (onlyIfSizeDiffers && oldBuffer.width == newWidth && oldBuffer.height == newHeight) {
        // no buffer size change
        if (logger.isTraceEnabled) {
          logger.trace("Component size hasn't changed, not recreating buffer: $newWidth x $newHeight")
        }
        return false
      }
    }

    if (logger.isTraceEnabled) {
      logger.trace("Recreating buffer: $newWidth x $newHeight")
    }

    // Returns null when the component isn't displayable, in which case the old buffer stays
    // current.
    val newBuffer = component.createVolatileImage(newWidth, newHeight)
    if (newBuffer == null) {
      val oldBufferWidth = oldBuffer?.width
      val oldBufferHeight = oldBuffer?.height
      val componentHierarchy = UIUtil.uiParents(component, false)
        .map(::describeComponent).joinToString("\n")
      logger.warn("Couldn't create buffer: component isn't displayable\nOld buffer: ${oldBufferWidth}x$oldBufferHeight\nComponent hierarchy:$componentHierarchy")
      return false
    }
    // Validates against the component's current configuration before first use; an incompatible
    // result is not expected for a freshly created image.
    val valid = newBuffer.validate(component.graphicsConfiguration)
    logger.assertTrue(valid != VolatileImage.IMAGE_INCOMPATIBLE, "Unexpected validation result")
    buffer = newBuffer
    // The new buffer must be assigned before the reset, since resetBuffer draws into the current
    // buffer.
    resetBuffer(oldBuffer)
    // The old buffer is flushed only after its contents were copied, which frees its video memory.
    oldBuffer?.flush()
    return true
  }

  private fun resetBuffer(oldBuffer: VolatileImage? = null) {
    val buffer = buffer ?: return

    val bufferGraphics = buffer.createGraphics()
    try {
      bufferGraphics.color = component.background
      bufferGraphics.fillRect(0, 0, buffer.width, buffer.height)
      // Copy the old buffer contents only while the old buffer is still valid
      if (oldBuffer != null && oldBuffer.validate(bufferGraphics.deviceConfiguration) == VolatileImage.IMAGE_OK) {
        bufferGraphics.drawImage(oldBuffer, 0, 0, null)
        // If contents were lost while copying, fill with background again
        if (oldBuffer.contentsLost()) {
          bufferGraphics.fillRect(0, 0, buffer.width, buffer.height)
        }
      }
    } finally {
      bufferGraphics.dispose()
    }
  }

  override val bufferSizeInBytes: Long
    get() = 0L

  override fun createGraphics(): Graphics2D? {
    return buffer?.createGraphics()
  }

  override fun draw(g: Graphics2D) {
    // Since VolatileImage can loose it's content at any time - we have to validate it each time we paint
    var failCount = 0
    var repaintComponent = false
    // Repeats while the contents are lost during the blit, since an image drawn from a lost buffer
    // may be incomplete.
    do {
      failCount++
      if (failCount > 3) {
        // Give up after several attempts to avoid looping forever
        logger.warn("Buffer validation fails repeatedly")
        break
      }

      val buf = buffer
      if (buf == null) {
        // no buffer, nothing to draw
        return
      }
      when (buf.validate(g.deviceConfiguration)) {
        VolatileImage.IMAGE_OK -> {}
        // The surface was restored but its pixels are gone, so it is refilled with the background
        // and the host must redraw it.
        VolatileImage.IMAGE_RESTORED -> {
          if (logger.isTraceEnabled) {
            logger.trace("Buffer content lost, resetting")
          }
          resetBuffer()
          repaintComponent = true
        }
        else -> {
          if (logger.isTraceEnabled) {
            logger.trace("Buffer invalid, recreating")
          }
          // Size is ignored here because a buffer with the same size is still unusable in this
          // state.
          val recreated = recreateBuffer(onlyIfSizeDiffers = false)
          // Recreation can only fail for a component that is empty or not displayable, which
          // should not be painting.
          logger.assertTrue(recreated, "Painting for empty or non-displayable component")
          repaintComponent = true
        }
      }

      // The buffer is read again because the branches above may have replaced it.
      g.drawImage(buffer, 0, 0, component)
    } while (buffer!!.contentsLost())

    // Buffer contents were reset, so the host has to repaint them
    if (repaintComponent) {
      component.forceHostToRepaint()
    }
  }

  override fun dispose() {
    buffer?.flush()
  }

  private fun describeComponent(target: Component): String {
    return target::class.simpleName + "(" + target + ")"
  }
}
