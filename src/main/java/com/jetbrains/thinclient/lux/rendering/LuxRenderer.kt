/*
 * Replays drawing operations streamed from the host onto a local off-screen buffer and paints that
 * buffer into the panel. Each operation carries state changes that are folded into one
 * LuxGraphicsState shared by all operations; the state is then copied onto the batch's Graphics2D
 * before the operation's command is drawn. Operations that arrive before any buffer exists are
 * held and replayed once doRecreateBitmap creates the first buffer. updateRenderer creates the
 * first buffer at once, but later recreations go through a merging queue that is flushed before
 * each batch is drawn. Listeners are told after each operation, each buffer creation and each
 * paint.
 */
package com.jetbrains.thinclient.lux.rendering

import com.intellij.ide.ui.UISettings
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.view.FontLayoutService
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.ui.icons.HiDPIImage
import com.intellij.util.ui.FontInfo
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.LxAliasingStateChange
import com.jetbrains.rd.ide.model.LxBackgroundColorStateChange
import com.jetbrains.rd.ide.model.LxClearStateCommand
import com.jetbrains.rd.ide.model.LxClipStateChange
import com.jetbrains.rd.ide.model.LxColorPaint
import com.jetbrains.rd.ide.model.LxCompositeStateChange
import com.jetbrains.rd.ide.model.LxCopyAreaCommand
import com.jetbrains.rd.ide.model.LxDrawCommand
import com.jetbrains.rd.ide.model.LxDrawGlyphCommand
import com.jetbrains.rd.ide.model.LxDrawGlyphShapeCommand
import com.jetbrains.rd.ide.model.LxDrawGlyphTextCommand
import com.jetbrains.rd.ide.model.LxDrawImageCommand
import com.jetbrains.rd.ide.model.LxDrawOperation
import com.jetbrains.rd.ide.model.LxDrawShapeCommand
import com.jetbrains.rd.ide.model.LxDrawTextCommand
import com.jetbrains.rd.ide.model.LxFillShapeCommand
import com.jetbrains.rd.ide.model.LxFontStateChange
import com.jetbrains.rd.ide.model.LxGradientPaint
import com.jetbrains.rd.ide.model.LxGraphics
import com.jetbrains.rd.ide.model.LxImage
import com.jetbrains.rd.ide.model.LxLinearGradientPaint
import com.jetbrains.rd.ide.model.LxPaint
import com.jetbrains.rd.ide.model.LxPaintStateChange
import com.jetbrains.rd.ide.model.LxRadialGradientPaint
import com.jetbrains.rd.ide.model.LxStateChange
import com.jetbrains.rd.ide.model.LxStrokeStateChange
import com.jetbrains.rd.ide.model.LxTexturePaint
import com.jetbrains.rd.ide.model.LxTransformStateChange
import com.jetbrains.rd.platform.codeWithMe.lux.LuxTransform
import com.jetbrains.rd.platform.codeWithMe.lux.XorCompositeStub
import com.jetbrains.rd.platform.codeWithMe.lux.awt.LuxGraphicsState
import com.jetbrains.rd.platform.codeWithMe.lux.fractionalMetricsAwtHint
import com.jetbrains.rd.platform.codeWithMe.lux.fromLx
import com.jetbrains.rd.platform.codeWithMe.lux.fromLxDouble
import com.jetbrains.rd.platform.codeWithMe.lux.metricsAreSyncedFor
import com.jetbrains.rd.platform.codeWithMe.lux.toAwtHint
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.lux.LuxClientService
import com.jetbrains.thinclient.lux.statistic.LuxRendererStatistics
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.LinearGradientPaint
import java.awt.MultipleGradientPaint
import java.awt.Paint
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.Stroke
import java.awt.TexturePaint
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlin.math.min

/**
 * The buffer managers in this package log through this logger as well.
 */
internal val logger = Logger.getInstance(LuxRenderer::class.java)

class LuxRenderer(
  val lifetime: Lifetime,
  val component: LuxFrontendPanel,
  model: LxGraphics,
) {
  companion object {
    /**
     * The service is looked up on each access rather than stored.
     */
    private val luxService: LuxClientService
      get() = LuxClientService.instance

    @Suppress("UnstableApiUsage")
    private fun useVolatileBuffer(): Boolean {
      if (SystemInfo.isWindows) {
        val defaultGc = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        val acceleratedGraphics = defaultGc.imageCapabilities.isAccelerated
         if (logger.isDebugEnabled) {
          logger.debug("Accelerated graphics enabled for default graphics configuration: $acceleratedGraphics")
        }
        if (!acceleratedGraphics) return false
      }

      return Registry.`is`("lux.volatile.buffer")
    }
  }

  // The buffer kind is chosen once per renderer, and both managers serve the same LuxBufferManager
  // calls below.
  private val bufferManager: LuxBufferManager = if (useVolatileBuffer()) {
    LuxVolatileImageBufferManager(component)
  } else {
    LuxBufferedImageBufferManager(component)
  }

  // The state persists across batches, so a change sent in one batch still applies to later
  // commands until it is overwritten or LxClearStateCommand resets it.
  private val state: LuxGraphicsState = LuxGraphicsState()
  private val statistics: LuxRendererStatistics = LuxRendererStatistics()
  // Holds operations received while no buffer exists; it is drained once, in doRecreateBitmap,
  // after the first successful creation.
  private val drawOperationsBuffer = ArrayList<LxDrawOperation>()

  // Called after each operation drawn into the buffer, after each buffer creation and after each
  // paint of the buffer.
  val listeners = mutableListOf<LuxRendererListener>()

  @Suppress("UnstableApiUsage")
  private val disposable = lifetime.createNestedDisposable("LuxRenderer")

  // canEat lets a newer BitmapUpdate absorb one already queued, so a burst of resize events ends
  // in a single recreation.
  private inner class BitmapUpdate() : Update(Any()) {
    override fun run() {
      doRecreateBitmap()
    }

    override fun canEat(update: Update): Boolean = update is BitmapUpdate
  }

  private val updateBitmapTimespan = Registry.get("lux.resizing.bitmap.timespan")
  // The merging span comes from the registry and follows later changes through the listener in
  // init.
  private val updateBitmapQueue = MergingUpdateQueue(
    "LuxResizeEvents",
    updateBitmapTimespan.asInteger(),    // useful for bitmap resizing during resize
    true,
    MergingUpdateQueue.ANY_COMPONENT,
    disposable
  )

  // Stops draw from painting the buffer, blank or not, until the host has sent at least one
  // non-empty batch.
  private var noDrawCommandReceivedYet = true

  init {
    updateBitmapTimespan.addListener(object : RegistryValueListener {
      override fun afterValueChanged(value: RegistryValue) {
        updateBitmapQueue.setMergingTimeSpan(value.asInteger())
      }
    }, disposable)
    // Empty batches are ignored. Without a buffer a batch is stored rather than drawn, because
    // getGraphics would throw. With lux.scheduled.drawing the batch is drawn later on the Swing
    // event thread; otherwise it is drawn on the thread that delivers the signal.
    model.drawOperations.advise(lifetime) { ops ->
      if (ops.isNotEmpty()) {
        noDrawCommandReceivedYet = false
        if (!bufferManager.hasBuffer()) {
          drawOperationsBuffer.addAll(ops)
        } else {
          if (Registry.`is`("lux.scheduled.drawing")) {
            SwingUtilities.invokeLater {
              processDrawOperations(ops)
            }
          }
          else {
            processDrawOperations(ops)
          }
        }
      }
    }
    // Releases the buffer and drops this panel's cached images when the lifetime ends.
    lifetime.onTermination {
      bufferManager.dispose()
      luxService.imageCache.clear(component.luxId)
    }
  }

  // The first creation is immediate so that held operations can be replayed; later size changes
  // are debounced.
  fun updateRenderer() {
    if (!bufferManager.hasBuffer()) {
      doRecreateBitmap()
    }
    else {
      queueRecreateBitmap()
    }
  }

  private fun queueRecreateBitmap() {
    // A span of 0 bypasses the queue and recreates at once.
    if (updateBitmapTimespan.asInteger() == 0) {
      doRecreateBitmap()
      return
    }
    updateBitmapQueue.queue(BitmapUpdate())
  }

  // Example: a panel first laid out at 400x300 with 5 operations held. hadBuffer is false, so the
  // buffer is created, the 5 operations are drawn into it, and then listeners and a host repaint
  // request follow. A call with an unchanged size stops at recreateBuffer returning false.
  private fun doRecreateBitmap() {
    val hadBuffer = bufferManager.hasBuffer()

    val bufferRecreated = bufferManager.recreateBuffer()
    if (bufferRecreated.not()) return

    if (hadBuffer.not() && drawOperationsBuffer.isNotEmpty()) {
      // process draw operations received before the first recreateBitmap request
      processDrawOperations(drawOperationsBuffer)
      drawOperationsBuffer.clear()
    }

    listeners.forEach { it.afterBitmapBufferCreated() }
    // Asks the host to repaint, since the newly exposed regions of a recreated buffer hold only
    // background.
    component.model.requestRepaint.start(lifetime, Unit)
  }

  // Throws before any buffer exists. Each call returns a new Graphics2D, which the caller must
  // dispose. The explicit antialiasing hint overrides whatever setupAntialiasing chose for shapes.
  private fun getGraphics(): Graphics2D {
    val graphics = bufferManager.createGraphics() ?: error("Bitmap not created yet")
    UISettings.setupAntialiasing(graphics)
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    return graphics
  }

  private fun processDrawOperations(operations: List<LxDrawOperation>) {
    if (logger.isTraceEnabled) {
      logger.trace("Processing ${operations.size} draw operations")
    }
    // run pending bitmap updates before drawing
    updateBitmapQueue.flush()
    with(getGraphics()) {
      try {
        for ((i, op) in operations.withIndex()) {
          // The clip is set for the first operation because the Graphics2D is new. After that it
          // is reset only when the clip or the transform changed, since the stored clip must be
          // mapped back through the current transform.
          var updateClip = i == 0
          for (change in op.stateChanges) {
            applyChange(state, change)
            updateClip = updateClip
                         || change is LxClipStateChange
                         || change is LxTransformStateChange
          }
          applyToGraphics(state, this, updateClip)
          drawCommand(op.command, this)
          listeners.forEach { it.afterDrawOperationAppliedOnBuffer(op) }
        }
        statistics.gatherStatistics(operations)

        // Schedules a Swing repaint, so the panel shows the updated buffer through draw.
        this@LuxRenderer.component.repaint()
      }
      finally {
        dispose()
      }
    }
  }

  private fun drawCommand(cmd: LxDrawCommand, graphics: Graphics2D) {
    // LxClearStateCommand draws nothing; it only resets the accumulated state for the operations
    // that follow.
    when (cmd) {
      is LxDrawShapeCommand -> {
        drawLxShape(cmd, graphics)
      }
      is LxFillShapeCommand -> {
        fillLxShape(cmd, graphics)
      }
      is LxDrawImageCommand -> {
        drawLxImage(cmd, graphics)
      }
      is LxDrawTextCommand -> {
        drawLxText(cmd, graphics)
      }
      is LxDrawGlyphCommand -> {
        drawLxGlyph(cmd, graphics)
      }
      is LxCopyAreaCommand -> {
        copyLxArea(cmd, graphics)
      }
      is LxClearStateCommand -> {
        state.clear()
      }
      else -> {
        // An unknown command is logged and skipped, so the rest of the batch still draws.
        logger.error("Unknown command $cmd")
      }
    }
  }

  // The state is copied in full for every operation. Paint is set after colour, so a gradient or
  // texture paint replaces the foreground colour for fills.
  private fun applyToGraphics(graphicsState: LuxGraphicsState, graphics: Graphics2D, updateClip: Boolean) {
    graphics.color = graphicsState.foregroundColor
    graphics.background = graphicsState.backgroundColor
    graphics.transform = graphicsState.transform
    if (updateClip) {
      // The stored clip is in device space. Example: a clip of 0,0,100,100 under a 2x scale
      // becomes 0,0,50,50 in user space, which the transform maps back onto the same pixels.
      val clip = graphicsState.userClip
      val inverse = graphicsState.transform.createInverse()
      val transformedClip = LuxTransform.transformShape(clip, inverse)
      graphics.clip = transformedClip
    }
    graphics.font = graphicsState.font
    graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, fractionalMetricsAwtHint(graphicsState.fractionalMetrics))
    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, graphicsState.textAliasing.toAwtHint())
    val composite = graphicsState.composite
    // XorCompositeStub is turned into XOR mode with its colour instead of being set as a
    // composite.
    if (composite is XorCompositeStub) {
      graphics.setXORMode(composite.color)
    }
    else {
      graphics.composite = composite
    }
    graphics.stroke = graphicsState.stroke
    graphics.paint = graphicsState.paint
  }

  private fun drawLxShape(cmd: LxDrawShapeCommand, graphics: Graphics2D) {
    val shape = cmd.shape.fromLx()
    graphics.draw(shape)
  }

  private fun fillLxShape(cmd: LxFillShapeCommand, graphics: Graphics2D) {
    graphics.fill(cmd.shape.fromLx())
  }

  // Glyph text is laid out with a fallback font for characters the command's font lacks, keeping
  // right-to-left order when flagged. Any other glyph command subtype draws nothing.
  private fun drawLxGlyph(cmd: LxDrawGlyphCommand, graphics: Graphics2D) {
    when (cmd) {
      is LxDrawGlyphShapeCommand -> graphics.fill(cmd.shape.fromLx())
      is LxDrawGlyphTextCommand -> {
        val layoutService = FontLayoutService.getInstance()
        val frc = graphics.fontRenderContext
          val chars = cmd.text.toCharArray()
        val font = UIUtil.getFontWithFallbackIfNeeded(cmd.font.fromLx(), chars)
        val vector = layoutService.layoutGlyphVector(font, frc, chars, 0, chars.size, cmd.isRtl)
        graphics.drawGlyphVector(vector, cmd.x, cmd.y)
      }
    }
  }

  // Coordinates are read in user space, under the transform and clip already applied for this
  // operation.
  private fun copyLxArea(cmd: LxCopyAreaCommand, graphics: Graphics2D) {
    val area = cmd.source
    graphics.copyArea(area.x, area.y, area.width, area.height, cmd.dx, cmd.dy)
  }

  // The system property lux.fonts.transform.bounds picks the mode: "true" stretches text to the
  // host's box, the default "shrink" only shrinks oversized text, and any other value draws the
  // text unadjusted. When a mode is set and the local bounds differ from the host box, the
  // mismatch is reported to the current unattended host session, if any. Monospaced text whose
  // first character has unsynced metrics is then fitted one character per cell, always stretched.
  private fun drawLxText(cmd: LxDrawTextCommand, graphics: Graphics2D) {
    withFontFallback(graphics, cmd.text) {
      val property: String? = System.getProperty("lux.fonts.transform.bounds", "shrink")
      val shouldStretch = when (property) { "true" -> true; "shrink" -> false; else -> null}
      val targetArea = Rectangle2D.Float(cmd.x, cmd.y, cmd.width, cmd.height)
      if (shouldStretch != null && adjustTextTransform(graphics, cmd.text, targetArea, true) != null) {
        ThinClientUnattendedHostControlHost.getInstance().session.value?.onMisSizedTextRendering(graphics)
        if (incorrectMetricsExpected(cmd.text) && FontInfo.isMonospaced(graphics.font)) {
          drawMonospacedTextWithTransform(graphics, cmd.text, targetArea)
        }
        else {
          drawTextWithTransform(graphics, cmd.text, targetArea, shouldStretch)
        }
      }
      else {
        graphics.drawString(cmd.text, cmd.x, cmd.y)
      }
    }
  }

  // Decides by the first character alone.
  private fun incorrectMetricsExpected(text: String): Boolean =
    !metricsAreSyncedFor(text[0])

  // {@code action} expects the {@link Graphics2D#font} configured correctly for drawing.
  // If {@code text} is not drawable with the font set in {@code graphics},
  // {@code graphics.drawString(text)} will draw characters not available in the font as empty boxes.
  // In such case a required font will be automatically acquired from fallback fonts
  private fun withFontFallback(graphics: Graphics2D, text: String, action: () -> Unit) {
    val font = graphics.font
    if (font.canDisplayUpTo(text) == -1) {
      // text could be drawn with font set on the graphics correctly
      action.invoke()
    } else {
      val fallbackFont = UIUtil.getFontWithFallback(font)
      graphics.font = fallbackFont
      action.invoke()
      // Restores the font, so the fallback applies only to this command.
      graphics.font = font
    }
  }

  // Example: "abcd" in a 40-wide box draws each letter stretched into its own 10-wide cell, so
  // glyph width errors cannot add up along the line.
  private fun drawMonospacedTextWithTransform(graphics: Graphics2D, text: String, targetArea: Rectangle2D) {
    var x = targetArea.x
    val charWidth = targetArea.width / text.length
    for (i in text.indices) {
      val charAt = text[i]
      val charTargetArea = Rectangle2D.Double(x, targetArea.y, charWidth, targetArea.height)
      drawTextWithTransform(graphics, charAt.toString(), charTargetArea, true)
      x += charWidth
    }
  }

  // Scaling a translated copy keeps the baseline origin at the box's x and y while the glyphs are
  // resized; the copy keeps the scale out of later drawing.
  private fun drawTextWithTransform(graphics: Graphics2D, text: String, targetArea: Rectangle2D, shouldStretch: Boolean) {
    val adjustTransform = adjustTextTransform(graphics, text, targetArea, shouldStretch)
    if (adjustTransform != null) {
      if (logger.isDebugEnabled) logger.debug("drawTextWithTransform($text), font=${graphics.font}")
      val gg = graphics.create() as Graphics2D
      gg.translate(targetArea.x, targetArea.y)
      gg.scale(adjustTransform.first, adjustTransform.second)
      gg.drawString(text, 0, 0)
      gg.dispose()
    }
    else {
      graphics.drawString(text, targetArea.x.toFloat(), targetArea.y.toFloat())
    }
  }

  // Returns x and y factors that map the locally measured string bounds onto the host box, or null
  // when no change is wanted. Differences within 0.3 in width and 0.1 in height count as equal.
  // Example: local 110x20 against host 100x20 gives (0.909, 1.0) in both modes. Local 90x20 gives
  // (1.111, 1.0) when stretching but null when shrinking, since nothing is too large.
  private fun adjustTextTransform(graphics: Graphics2D, text: String, targetArea: Rectangle2D, shouldStretch: Boolean): Pair<Double, Double>? {
    val fontMetrics = graphics.fontMetrics
    val textBounds = fontMetrics.getStringBounds(text, graphics)
    val actualWidth = textBounds.width
    val actualHeight = textBounds.height
    val targetWidth = targetArea.width
    val targetHeight = targetArea.height
    val minWDelta = 0.3
    val minHDelta = 0.1
    val wDelta = actualWidth - targetWidth
    val hDelta = actualHeight - targetHeight
    if (abs(wDelta) <= minWDelta && abs(hDelta) <= minHDelta) {
      return null
    }
    // Invalid bounds are logged and left unscaled. Zero width returns null because the factors
    // divide by it.
    if (actualWidth < 0 || actualHeight <= 0) {
      logger.error("Invalid text bounds [" + actualWidth + ", " + actualHeight + "] for " + text +
                   "(font '" + fontMetrics.font + "', " + fontMetrics.fontRenderContext.transform + ")")
      return null
    }
    if (actualWidth == 0.0) {
      if (logger.isDebugEnabled) logger.debug("Zero width for $text")
      return null
    }
    // The report property logs every adjustment at warning level, using the font from the shared
    // state.
    if (java.lang.Boolean.parseBoolean(System.getProperty("lux.fonts.transform.bounds.report", "false"))) {
      val font = state.font
      logger.warn("Adjusting transform: '" + text + "' for " + font?.getName() +
                  ", delta [" + wDelta + ", " + hDelta + "], host [" + targetWidth + ", " + targetHeight +
                  "], client [" + actualWidth + ", " + actualHeight + "]")
    }
    if (shouldStretch) {
      return Pair(targetWidth / actualWidth, targetHeight / actualHeight)
    }
    if (wDelta > 0 || hDelta > 0) {
      return Pair(min(1.0, targetWidth / actualWidth), min(1.0, targetHeight / actualHeight))
    }
    return null
  }

  // Images missing from the per-panel cache are skipped silently. The command's own transform goes
  // on a copy, so it does not leak into later operations.
  private fun drawLxImage(cmd: LxDrawImageCommand, graphics: Graphics2D) {
    val image = fromLx(cmd.image) ?: return
    val gg = graphics.create() as Graphics2D
    gg.transform(cmd.transform.fromLx())
    UIUtil.drawImage(gg, image, cmd.dst.fromLx(), null, null)
    gg.dispose()
  }

  private fun fromLx(image: LxImage): BufferedImage? {
    return luxService.imageCache.getCachedImage(component.luxId, image)
  }

  // Called when the panel paints. It draws nothing until the first non-empty batch has arrived,
  // then hands painting to the buffer manager.
  fun draw(g: Graphics2D) {
    if(noDrawCommandReceivedYet){
      return
    }
    bufferManager.draw(g)
    listeners.forEach { it.afterBitmapBufferDrawn(g) }
  }

  // Each change overwrites one part of the shared state. The transform is updated in place, so the
  // state's transform object itself never changes. An unrecognised change throws and ends the rest
  // of the batch.
  private fun applyChange(graphicsState: LuxGraphicsState, change: LxStateChange) {
    when (change) {
      is LxTransformStateChange -> {
        val transform = change.transform.fromLx()
        graphicsState.transform.setTransform(transform)
      }
      is LxClipStateChange -> {
        graphicsState.userClip = change.shape?.fromLx()
      }
      is LxBackgroundColorStateChange -> {
        val color = change.color.toColor()
        graphicsState.backgroundColor = color
      }
      is LxPaintStateChange -> {
        // A texture whose image is not in the cache keeps the paint as it was.
        val paint = fromLx(change.paint) ?: return
        graphicsState.paint = paint
      }
      is LxStrokeStateChange -> {
        graphicsState.stroke = change.strokeShape.fromLx() as Stroke
      }
      is LxCompositeStateChange -> {
        val composite = change.fromLx()
        graphicsState.composite = composite
      }
      is LxFontStateChange -> {
        graphicsState.font = change.font.fromLx()
      }
      is LxAliasingStateChange -> {
        graphicsState.fractionalMetrics = change.fractionalMetrics
        graphicsState.textAliasing = change.textAliasing
      }
      else -> {
        error("Unknown LxDrawState: $change")
      }
    }
  }

  // Returns null only for a texture whose image is not cached, and unknown kinds throw. Cycle mode
  // and colour space arrive as ordinal indexes into the AWT enums, so 0 selects NO_CYCLE and SRGB.
  private fun fromLx(paint: LxPaint): Paint? {
    return when (paint) {
      is LxColorPaint -> paint.color.toColor()
      is LxGradientPaint -> {
        val p1 = paint.point1.fromLxDouble()
        val c1 = paint.color1.toColor()
        val p2 = paint.point2.fromLxDouble()
        val c2 = paint.color2.toColor()
        GradientPaint(p1, c1, p2, c2, paint.isCyclic)
      }
      is LxRadialGradientPaint -> {
        val p1 = paint.centerPoint.fromLxDouble()
        val r = paint.radius
        val f = paint.focusPoint.fromLxDouble()
        val fracs = paint.fractions
        val colors = paint.colors.map { it.toColor() }.toTypedArray()
        val cmode = MultipleGradientPaint.CycleMethod.entries[paint.cycleMode]
        val cspace = MultipleGradientPaint.ColorSpaceType.entries[paint.colorSpace]
        val transform = paint.transform.fromLx()
        RadialGradientPaint(p1, r, f, fracs, colors, cmode, cspace, transform)
      }
      is LxLinearGradientPaint -> {
        val p1 = paint.startPoint.fromLxDouble()
        val p2 = paint.endPoint.fromLxDouble()
        val fracs = paint.fractions
        val colors = paint.colors.map { it.toColor() }.toTypedArray()
        val cmode = MultipleGradientPaint.CycleMethod.entries[paint.cycleMode]
        val cspace = MultipleGradientPaint.ColorSpaceType.entries[paint.colorSpace]
        val transform = paint.transform.fromLx()
        LinearGradientPaint(p1, p2, fracs, colors, cmode, cspace, transform)
      }
      is LxTexturePaint -> {
        val bufferedImage = fromLx(paint.image) ?: return null
        // prefer the raw delegate of a HiDPI image when it is a BufferedImage
        val textureImage = (bufferedImage as? HiDPIImage)?.delegate as? BufferedImage ?: bufferedImage
        val anchor = paint.anchor
        TexturePaint(textureImage, Rectangle2D.Double(anchor.x, anchor.y, anchor.width, anchor.height))
      }
      else -> {
        error("Unknown LxPaint: $paint")
      }
    }
  }

  // Reports the buffer's memory size; the volatile manager always reports 0.
  fun getBitmapSizeInBytes(): Long{
    return bufferManager.bufferSizeInBytes
  }
}
