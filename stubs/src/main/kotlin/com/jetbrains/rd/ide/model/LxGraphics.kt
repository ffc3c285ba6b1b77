// Stand-in for the projected-UI protocol model's graphics values: transforms and the text
// anti-aliasing modes, as plain data.
package com.jetbrains.rd.ide.model

/** The six matrix values of an affine transform, in the JDK's flat-matrix order. */
data class LxAffineTransform(val m00: Double, val m10: Double, val m01: Double, val m11: Double, val m02: Double, val m12: Double)

enum class LxTextAliasing { Default, Off, On, Gasp, LcdHrgb, LcdHbgr, LcdVrgb, LcdVbgr }
