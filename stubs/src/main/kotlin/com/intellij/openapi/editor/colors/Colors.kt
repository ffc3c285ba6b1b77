// Stand-in for the host platform's editor colour schemes: the global scheme (the default one here),
// its colours, text attributes and fonts, and the topic told when the global scheme changes.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.impl.DefaultColorsScheme
import com.intellij.util.messages.Topic

class ColorKey private constructor(val externalName: String, val fallbackColorKey: ColorKey?) {
  override fun toString() = externalName

  companion object {
    private val keys = java.util.concurrent.ConcurrentHashMap<String, ColorKey>()

    @JvmStatic
    @JvmOverloads
    fun createColorKey(externalName: String, fallbackColorKey: ColorKey? = null): ColorKey =
      keys.computeIfAbsent(externalName) { ColorKey(externalName, fallbackColorKey) }

    /** The key of the name, made when there is none yet. */
    @JvmStatic
    fun find(externalName: String): ColorKey = createColorKey(externalName)
  }
}

interface EditorColorsScheme {
  val name: String
  fun setColor(key: ColorKey, color: java.awt.Color?)
  fun getColor(key: ColorKey): java.awt.Color?
  fun getAttributes(key: TextAttributesKey?): com.intellij.openapi.editor.markup.TextAttributes?
  val defaultBackground: java.awt.Color
  val fontPreferences: FontPreferences
  val consoleFontPreferences: FontPreferences
}

/** Fonts of a scheme: the families asked for, those actually used, and a size per family. */
class FontPreferences(val fontFamily: String, private val size: Float) {
  val effectiveFontFamilies: List<String> get() = listOf(fontFamily)
  val realFontFamilies: List<String> get() = listOf(fontFamily)
  val boldSubFamily: String? = null
  val regularSubFamily: String? = null
  val lineSpacing: Float = 1.2f

  /**
   * The family is ignored and every family gets the one size, where the platform keeps a size for
   * each family.
   */
  fun getSize2D(fontFamily: String): Float = size

  fun useLigatures(): Boolean = false
}

fun interface EditorColorsListener {
  fun globalSchemeChange(scheme: EditorColorsScheme?)
}

@Service
class EditorColorsManager {
  /** The scheme editors use; the default scheme until the user picks another. */
  var globalScheme: EditorColorsScheme = DefaultColorsScheme("Default")

  /** The scheme the current UI theme comes with. */
  val schemeForCurrentUITheme: EditorColorsScheme get() = globalScheme

  /** The scheme of that name: here only the global one. */
  fun getScheme(name: String): EditorColorsScheme? = globalScheme.takeIf { it.name == name }

  companion object {
    @JvmField
    val TOPIC = Topic(EditorColorsListener::class.java)

    @JvmStatic
    fun getInstance(): EditorColorsManager = service()
  }
}
