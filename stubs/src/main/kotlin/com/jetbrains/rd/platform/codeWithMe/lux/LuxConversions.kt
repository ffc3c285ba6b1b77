// Stand-in for the projected-UI platform's conversions between the JDK's graphics values (geometry,
// rendering hints) and their protocol-model forms.
package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.rd.ide.model.LxAffineTransform
import com.jetbrains.rd.ide.model.LxRect
import com.jetbrains.rd.ide.model.LxTextAliasing
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.geom.AffineTransform

fun Rectangle.toLx(): LxRect = LxRect(x, y, width, height)

fun AffineTransform.toLx(): LxAffineTransform = DoubleArray(6).also { getMatrix(it) }.let { LxAffineTransform(it[0], it[1], it[2], it[3], it[4], it[5]) }

private val textAliasingHints = mapOf(
  LxTextAliasing.Default to RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT,
  LxTextAliasing.Off to RenderingHints.VALUE_TEXT_ANTIALIAS_OFF,
  LxTextAliasing.On to RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
  LxTextAliasing.Gasp to RenderingHints.VALUE_TEXT_ANTIALIAS_GASP,
  LxTextAliasing.LcdHrgb to RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB,
  LxTextAliasing.LcdHbgr to RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR,
  LxTextAliasing.LcdVrgb to RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB,
  LxTextAliasing.LcdVbgr to RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR,
)

/** The model form of a text anti-aliasing hint value; an unknown or missing value is Default. */
fun textAntiAliasingHintToLx(hint: Any?): LxTextAliasing = textAliasingHints.entries.firstOrNull { it.value == hint }?.key ?: LxTextAliasing.Default

fun LxTextAliasing.toAwtHint(): Any = textAliasingHints.getValue(this)

fun fractionalMetricsEnabled(hint: Any?): Boolean = hint == RenderingHints.VALUE_FRACTIONALMETRICS_ON

fun fractionalMetricsAwtHint(enabled: Boolean): Any =
  if (enabled) RenderingHints.VALUE_FRACTIONALMETRICS_ON else RenderingHints.VALUE_FRACTIONALMETRICS_OFF
