// Stand-in for the remote-development platform's colour conversions between the JDK's colours and
// the protocol model's.
package com.jetbrains.rd.platform.colors

import com.intellij.openapi.editor.colors.ColorKey
import com.jetbrains.ide.model.highlighterRegistration.ColorKeyModel
import com.jetbrains.rd.ide.model.RdColor
import java.awt.Color

fun RdColor.toColor(): Color = Color(argb, true)

fun Color.toModel(): RdColor = RdColor(rgb)

fun ColorKey.toModel(): ColorKeyModel = ColorKeyModel(externalName)

fun ColorKeyModel.toKey(): ColorKey = ColorKey.createColorKey(externalName)

/** The frontend's colour keys of the backend's key models. */
class ColorHost {
  fun getColorKey(model: ColorKeyModel): ColorKey = model.toKey()

  companion object {
    @JvmStatic
    fun getInstance(): ColorHost = instance

    private val instance = ColorHost()
  }
}
