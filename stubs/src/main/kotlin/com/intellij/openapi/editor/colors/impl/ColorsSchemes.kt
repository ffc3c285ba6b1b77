// Stand-in for the host platform's colour-scheme implementations: a scheme defines some attributes
// and colours itself and inherits the rest from its parent scheme.
package com.intellij.openapi.editor.colors.impl

import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.FontPreferences
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.util.Properties

abstract class AbstractColorsScheme(override val name: String, val parentScheme: EditorColorsScheme?) : EditorColorsScheme {
  val directlyDefinedAttributes: MutableMap<String, TextAttributes> = LinkedHashMap()
  val directlyDefinedColors: MutableMap<ColorKey, Color?> = LinkedHashMap()
  val metaProperties: Properties = Properties()

  override val fontPreferences: FontPreferences = FontPreferences("JetBrains Mono", 13f)
  override val consoleFontPreferences: FontPreferences = FontPreferences("JetBrains Mono", 13f)

  companion object {
    /** Stands for "take the parent scheme's colour". */
    @JvmField
    val INHERITED_COLOR_MARKER: Color = Color(0, true)

    /** Stands for "explicitly no colour". */
    @JvmField
    val NULL_COLOR_MARKER: Color = Color(0, true)
  }
}

/** A scheme the platform ships; it has no parent. */
class DefaultColorsScheme(name: String) : AbstractColorsScheme(name, null)

/** A scheme that wraps another one. */
abstract class DelegateColorScheme(val delegate: EditorColorsScheme) : EditorColorsScheme by delegate
