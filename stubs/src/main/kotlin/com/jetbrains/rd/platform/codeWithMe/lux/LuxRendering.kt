// Stand-in for the projected-UI platform's drawing helpers: the JDK forms of the model's sizes,
// points, shapes, transforms, fonts, strokes, composites and cursors, the frontend's cache of the
// images the backend sends, and the reference to a projected component in a backend's RPC value.
package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.rd.ide.model.LxAffineTransform
import com.jetbrains.rd.ide.model.LxArcShape
import com.jetbrains.rd.ide.model.LxBasicStroke
import com.jetbrains.rd.ide.model.LxCacheableImage
import com.jetbrains.rd.ide.model.LxCachedImage
import com.jetbrains.rd.ide.model.LxCompositeStateChange
import com.jetbrains.rd.ide.model.LxCubicCurveShape
import com.jetbrains.rd.ide.model.LxCursor
import com.jetbrains.rd.ide.model.LxDiffImage
import com.jetbrains.rd.ide.model.LxEllipseShape
import com.jetbrains.rd.ide.model.LxFont
import com.jetbrains.rd.ide.model.LxImage
import com.jetbrains.rd.ide.model.LxImageContent
import com.jetbrains.rd.ide.model.LxLineShape
import com.jetbrains.rd.ide.model.LxNonCacheableImage
import com.jetbrains.rd.ide.model.LxPathShape
import com.jetbrains.rd.ide.model.LxPngImageContent
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxPolygonShape
import com.jetbrains.rd.ide.model.LxQuadCurveShape
import com.jetbrains.rd.ide.model.LxRect
import com.jetbrains.rd.ide.model.LxRectShape
import com.jetbrains.rd.ide.model.LxRoundRectShape
import com.jetbrains.rd.ide.model.LxShape
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.ide.model.LxStroke
import com.jetbrains.rd.platform.colors.toColor
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Composite
import java.awt.CompositeContext
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Point
import java.awt.Polygon
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.Stroke
import java.awt.Window
import java.awt.geom.AffineTransform
import java.awt.geom.Arc2D
import java.awt.geom.CubicCurve2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.PathIterator
import java.awt.geom.Point2D
import java.awt.geom.QuadCurve2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.awt.image.ColorModel
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities

fun Dimension.toLx(): LxSize = LxSize(width, height)

fun LxSize.fromLx(): Dimension = Dimension(width, height)

fun Point.toLx(): LxPoint = LxPoint(x.toDouble(), y.toDouble())

fun LxPoint.fromLxInt(): Point = Point(x.toInt(), y.toInt())

fun LxPoint.fromLxDouble(): Point2D = Point2D.Double(x, y)

fun LxRect.fromLx(): Rectangle = Rectangle(x, y, width, height)

fun LxCursor.fromLx(): Cursor = Cursor.getPredefinedCursor(type)

fun LxAffineTransform.fromLx(): AffineTransform = AffineTransform(m00, m10, m01, m11, m02, m12)

fun LxFont.fromLx(): Font = Font(name, style, 1).deriveFont(size)

fun LxStroke.fromLx(): Stroke = when (this) {
  is LxBasicStroke -> BasicStroke(width, cap, join, miterLimit, dash, dashPhase)
  else -> error("Unknown stroke $this")
}

fun LxShape.fromLx(): Shape = when (this) {
  is LxRectShape -> Rectangle2D.Double(x, y, width, height)
  is LxRoundRectShape -> RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight)
  is LxEllipseShape -> Ellipse2D.Double(x, y, width, height)
  is LxArcShape -> Arc2D.Double(x, y, width, height, start, extent, type)
  is LxLineShape -> Line2D.Double(x1, y1, x2, y2)
  is LxPolygonShape -> Polygon(xPoints, yPoints, minOf(xPoints.size, yPoints.size))
  is LxQuadCurveShape -> QuadCurve2D.Double(x1, y1, ctrlX, ctrlY, x2, y2)
  is LxCubicCurveShape -> CubicCurve2D.Double(x1, y1, ctrlX1, ctrlY1, ctrlX2, ctrlY2, x2, y2)
  is LxPathShape -> Path2D.Double(windingRule).also { path ->
    for (element in elements) {
      val s = element.segment
      when (element.type) {
        PathIterator.SEG_MOVETO -> path.moveTo(s[0], s[1])
        PathIterator.SEG_LINETO -> path.lineTo(s[0], s[1])
        PathIterator.SEG_QUADTO -> path.quadTo(s[0], s[1], s[2], s[3])
        PathIterator.SEG_CUBICTO -> path.curveTo(s[0], s[1], s[2], s[3], s[4], s[5])
        PathIterator.SEG_CLOSE -> path.closePath()
      }
    }
  }
  else -> error("Unknown shape $this")
}

/** XOR mode with this colour: the renderer sets it on the graphics instead of a composite. */
class XorCompositeStub(val color: Color) : Composite {
  override fun createContext(srcColorModel: ColorModel, dstColorModel: ColorModel, hints: RenderingHints): CompositeContext =
    AlphaComposite.SrcOver.createContext(srcColorModel, dstColorModel, hints)
}

fun LxCompositeStateChange.fromLx(): Composite = xorColor?.let { XorCompositeStub(it.toColor()) } ?: AlphaComposite.getInstance(rule, alpha)

object LuxTransform {
  /** The shape mapped through the transform; no shape stays none. */
  fun transformShape(shape: Shape?, transform: AffineTransform): Shape? = shape?.let { transform.createTransformedShape(it) }
}

/** The frontend reports its advances of the ASCII characters to the backend, so text of those measures alike on both sides. */
fun metricsAreSyncedFor(c: Char): Boolean = c.code < 128

/** Where the window must be for its content pane to start at this screen point. */
fun Window.contentPaneToWindowLocation(contentPaneLocation: Point): Point {
  val contentPane = (this as? RootPaneContainer)?.contentPane ?: return contentPaneLocation
  val offset = SwingUtilities.convertPoint(contentPane, 0, 0, this)
  return Point(contentPaneLocation.x - offset.x, contentPaneLocation.y - offset.y)
}

class LuxImageCache {
  /** The images of each projected panel, by the ids the backend gave them. */
  class Frontend {
    private val images = ConcurrentHashMap<Int, MutableMap<Int, BufferedImage>>()

    fun getCachedImage(luxId: Int, image: LxImage): BufferedImage? = when (image) {
      is LxCachedImage -> images[luxId]?.get(image.id)
      is LxCacheableImage -> decode(image.content).also { keep(luxId, image.id, it) }
      is LxDiffImage -> image.content?.let { decode(it).also { decoded -> keep(luxId, image.id, decoded) } } ?: images[luxId]?.get(image.id)
      is LxNonCacheableImage -> decode(image.content)
      else -> null
    }

    /** Forgets the images with these ids, of every panel. */
    fun removeAll(ids: List<Int>) {
      images.values.forEach { panelImages -> ids.forEach { panelImages.remove(it) } }
    }

    /** Forgets the images of one panel. */
    fun clear(luxId: Int) {
      images.remove(luxId)
    }

    private fun keep(luxId: Int, id: Int, image: BufferedImage?) {
      if (image != null) images.computeIfAbsent(luxId) { ConcurrentHashMap() }[id] = image
    }

    private fun decode(content: LxImageContent): BufferedImage? = when (content) {
      is LxPngImageContent -> ImageIO.read(ByteArrayInputStream(content.bytes))
      else -> null
    }
  }
}

/** A projected component named in a backend's RPC value: its lux id and the data context the backend gave it. */
data class LuxComponentDto(val luxId: Int, val beContextId: String?) {
  companion object {
    fun serializer(): KSerializer<LuxComponentDto> = Serializer
  }

  private object Serializer : KSerializer<LuxComponentDto> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("LuxComponentDto") {
      element("luxId", Int.serializer().descriptor)
      element("beContextId", String.serializer().nullable.descriptor)
    }

    override fun serialize(encoder: Encoder, value: LuxComponentDto) = encoder.encodeStructure(descriptor) {
      encodeIntElement(descriptor, 0, value.luxId)
      encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.beContextId)
    }

    override fun deserialize(decoder: Decoder): LuxComponentDto = decoder.decodeStructure(descriptor) {
      var luxId = 0
      var beContextId: String? = null
      while (true) {
        when (val index = decodeElementIndex(descriptor)) {
          0 -> luxId = decodeIntElement(descriptor, 0)
          1 -> beContextId = decodeNullableSerializableElement(descriptor, 1, String.serializer())
          CompositeDecoder.DECODE_DONE -> break
          else -> error("Unexpected index $index")
        }
      }
      LuxComponentDto(luxId, beContextId)
    }
  }
}
