/*
 * Converts a window model's rounded-corner parameters into plain serializable values and passes
 * them to the JBR rounded corners manager when the runtime supports it.
 */
@file:JvmName("LuxFrontendWindowKt")

package com.jetbrains.thinclient.lux.swing

import com.jetbrains.JBR
import com.jetbrains.rd.ide.model.LxRoundedCornerParam
import com.jetbrains.rd.ide.model.LxRoundedCornerParamColor
import com.jetbrains.rd.ide.model.LxRoundedCornerParamFloat
import com.jetbrains.rd.ide.model.LxRoundedCornerParamInt
import com.jetbrains.rd.ide.model.LxRoundedCornerParamString
import com.jetbrains.rd.ide.model.LxWindow
import com.jetbrains.rd.platform.colors.toColor
import java.awt.Window
import java.io.Serializable

fun Window.setRoundedCornerParams(model: LxWindow) {
  val rcParamsList = model.roundedCornerParameters.map { it.fromLx() }
  // Nothing is applied when the list is empty or the manager is unsupported. A single parameter is
  // passed by itself and several as an array: one Int goes through as that Int, while an Int and a
  // Color become a two-element array.
  if (rcParamsList.isNotEmpty() && JBR.isRoundedCornersManagerSupported()) {
    JBR.getRoundedCornersManager().setRoundedCorners(this,
                                                               if (rcParamsList.size == 1) rcParamsList[0]
                                                               else rcParamsList.toTypedArray())
  }
}

/**
 * Colors are converted with toColor, and any other subtype throws IllegalStateException through
 * error().
 */
private fun LxRoundedCornerParam.fromLx(): Serializable =
  when (this) {
    is LxRoundedCornerParamString -> value
    is LxRoundedCornerParamInt -> value
    is LxRoundedCornerParamFloat -> value
    is LxRoundedCornerParamColor -> value.toColor()
    else -> error("Unexpected parameter type: $this")
  }
