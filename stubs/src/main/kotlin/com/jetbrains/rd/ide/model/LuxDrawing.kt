// Stand-in for the projected-UI protocol model's drawing: the batches of draw operations that the
// backend sends for a panel (state changes, then a command), with their shapes, paints, strokes,
// fonts, images and colours as plain data.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Signal

/** A colour as 0xAARRGGBB. */
data class RdColor(val argb: Int)

class LxGraphics {
  val drawOperations = Signal<List<LxDrawOperation>>()
}

class LxDrawOperation(val stateChanges: List<LxStateChange>, val command: LxDrawCommand) {
  override fun toString() = "LxDrawOperation($stateChanges, $command)"
}

abstract class LxDrawCommand

data class LxDrawShapeCommand(val shape: LxShape) : LxDrawCommand()

data class LxFillShapeCommand(val shape: LxShape) : LxDrawCommand()

data class LxDrawImageCommand(val image: LxImage, val transform: LxAffineTransform, val dst: LxRect) : LxDrawCommand()

/** A string at (x, y); width and height are the bounds the backend measured for it. */
data class LxDrawTextCommand(val text: String, val x: Float, val y: Float, val width: Float, val height: Float) : LxDrawCommand()

abstract class LxDrawGlyphCommand : LxDrawCommand()

data class LxDrawGlyphShapeCommand(val shape: LxShape) : LxDrawGlyphCommand()

data class LxDrawGlyphTextCommand(val text: String, val font: LxFont, val isRtl: Boolean, val x: Float, val y: Float) : LxDrawGlyphCommand()

data class LxCopyAreaCommand(val source: LxRect, val dx: Int, val dy: Int) : LxDrawCommand()

class LxClearStateCommand : LxDrawCommand() {
  override fun toString() = "LxClearStateCommand"
}

abstract class LxStateChange

data class LxTransformStateChange(val transform: LxAffineTransform) : LxStateChange()

/** A null shape removes the clip. */
data class LxClipStateChange(val shape: LxShape?) : LxStateChange()

data class LxBackgroundColorStateChange(val color: RdColor) : LxStateChange()

data class LxPaintStateChange(val paint: LxPaint) : LxStateChange()

data class LxStrokeStateChange(val strokeShape: LxStroke) : LxStateChange()

/** An alpha composite by its JDK rule number; with an XOR colour, XOR mode instead. */
data class LxCompositeStateChange(val rule: Int, val alpha: Float, val xorColor: RdColor? = null) : LxStateChange()

data class LxFontStateChange(val font: LxFont) : LxStateChange()

data class LxAliasingStateChange(val fractionalMetrics: Boolean, val textAliasing: LxTextAliasing) : LxStateChange()

data class LxFont(val name: String, val style: Int, val size: Float)

abstract class LxStroke

class LxBasicStroke(
  val width: Float,
  val cap: Int,
  val join: Int,
  val miterLimit: Float,
  val dash: FloatArray?,
  val dashPhase: Float,
) : LxStroke()

abstract class LxShape

data class LxRectShape(val x: Double, val y: Double, val width: Double, val height: Double) : LxShape()

data class LxRoundRectShape(val x: Double, val y: Double, val width: Double, val height: Double, val arcWidth: Double, val arcHeight: Double) : LxShape()

data class LxEllipseShape(val x: Double, val y: Double, val width: Double, val height: Double) : LxShape()

/** An arc; type is the JDK's closure (open, chord, pie). */
data class LxArcShape(val x: Double, val y: Double, val width: Double, val height: Double, val start: Double, val extent: Double, val type: Int) : LxShape()

data class LxLineShape(val x1: Double, val y1: Double, val x2: Double, val y2: Double) : LxShape()

class LxPolygonShape(val xPoints: IntArray, val yPoints: IntArray) : LxShape()

data class LxQuadCurveShape(val x1: Double, val y1: Double, val ctrlX: Double, val ctrlY: Double, val x2: Double, val y2: Double) : LxShape()

data class LxCubicCurveShape(
  val x1: Double, val y1: Double,
  val ctrlX1: Double, val ctrlY1: Double,
  val ctrlX2: Double, val ctrlY2: Double,
  val x2: Double, val y2: Double,
) : LxShape()

/** A path: each element is a JDK path segment type with its coordinates. */
class LxPathShape(val windingRule: Int, val elements: List<LxPathElement>) : LxShape()

class LxPathElement(val type: Int, val segment: DoubleArray)

abstract class LxPaint

data class LxColorPaint(val color: RdColor) : LxPaint()

data class LxGradientPaint(val point1: LxPoint, val color1: RdColor, val point2: LxPoint, val color2: RdColor, val isCyclic: Boolean) : LxPaint()

/** Colours at fractions; cycle mode and colour space are the ordinals of the JDK enums. */
abstract class LxMultipleGradientPaint(
  val fractions: FloatArray,
  val colors: List<RdColor>,
  val cycleMode: Int,
  val colorSpace: Int,
  val transform: LxAffineTransform,
) : LxPaint()

class LxLinearGradientPaint(
  val startPoint: LxPoint,
  val endPoint: LxPoint,
  fractions: FloatArray, colors: List<RdColor>, cycleMode: Int, colorSpace: Int, transform: LxAffineTransform,
) : LxMultipleGradientPaint(fractions, colors, cycleMode, colorSpace, transform)

class LxRadialGradientPaint(
  val centerPoint: LxPoint,
  val radius: Float,
  val focusPoint: LxPoint,
  fractions: FloatArray, colors: List<RdColor>, cycleMode: Int, colorSpace: Int, transform: LxAffineTransform,
) : LxMultipleGradientPaint(fractions, colors, cycleMode, colorSpace, transform)

data class LxTexturePaint(val image: LxImage, val anchor: LxRect2D) : LxPaint()

data class LxRect2D(val x: Double, val y: Double, val width: Double, val height: Double)

abstract class LxImage

/** An image the frontend already holds under this id. */
data class LxCachedImage(val id: Int) : LxImage()

/** An image the frontend keeps under this id for later use. */
class LxCacheableImage(val id: Int, val content: LxImageContent) : LxImage()

class LxNonCacheableImage(val content: LxImageContent) : LxImage()

/** A new content for the image kept under this id; no content: the kept one is unchanged. */
class LxDiffImage(val id: Int, val content: LxImageContent?) : LxImage()

abstract class LxImageContent

class LxPngImageContent(val bytes: ByteArray) : LxImageContent()
