// Stand-in for the projected-UI platform's graphics state: what the backend's state changes set
// (transform, clip, colours, paint, stroke, composite, font, text hints), kept between draw batches.
package com.jetbrains.rd.platform.codeWithMe.lux.awt

import com.jetbrains.rd.ide.model.LxTextAliasing
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Composite
import java.awt.Font
import java.awt.Paint
import java.awt.Shape
import java.awt.Stroke
import java.awt.geom.AffineTransform

class LuxGraphicsState {
  val transform = AffineTransform()
  /** In device space; null: no clip. */
  var userClip: Shape? = null
  var foregroundColor: Color = Color.BLACK
  var backgroundColor: Color = Color.WHITE
  /** A colour paint is also the foreground colour, as on a graphics. */
  var paint: Paint = Color.BLACK
    set(value) {
      field = value
      if (value is Color) foregroundColor = value
    }
  var stroke: Stroke = BasicStroke()
  var composite: Composite = AlphaComposite.SrcOver
  var font: Font? = null
  var fractionalMetrics: Boolean = false
  var textAliasing: LxTextAliasing = LxTextAliasing.Default

  /** Back to the state of a new graphics. */
  fun clear() {
    transform.setToIdentity()
    userClip = null
    backgroundColor = Color.WHITE
    paint = Color.BLACK
    stroke = BasicStroke()
    composite = AlphaComposite.SrcOver
    font = null
    fractionalMetrics = false
    textAliasing = LxTextAliasing.Default
  }
}
