// Stand-in for the host platform's font families: a font of a family at a style and size (the
// JDK's fonts have no sub-families, so those are not looked at).
package com.intellij.openapi.editor.impl

import java.awt.Font

object FontFamilyService {
  @JvmStatic
  fun getFont(family: String, regularSubFamily: String?, boldSubFamily: String?, style: Int, size: Float): Font =
    Font(family, style, 1).deriveFont(size)
}
