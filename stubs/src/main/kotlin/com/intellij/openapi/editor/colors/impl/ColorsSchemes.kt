// Stand-in for the host platform's colour-scheme implementations: a scheme defines some attributes
// and colours itself and inherits the rest from its parent scheme or the keys' fallbacks; a scheme
// is written as a settings element and read back.
package com.intellij.openapi.editor.colors.impl

import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.FontPreferences
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.util.Properties
import org.jdom.Element

abstract class AbstractColorsScheme(override var name: String, val parentScheme: EditorColorsScheme?) : EditorColorsScheme {
  val directlyDefinedAttributes: MutableMap<String, TextAttributes> = LinkedHashMap()
  val directlyDefinedColors: MutableMap<ColorKey, Color?> = LinkedHashMap()
  val metaProperties: Properties = Properties()

  override val fontPreferences: FontPreferences = FontPreferences("JetBrains Mono", 13f)
  override val consoleFontPreferences: FontPreferences = FontPreferences("JetBrains Mono", 13f)

  override fun setColor(key: ColorKey, color: Color?) {
    directlyDefinedColors[key] = color ?: NULL_COLOR_MARKER
  }

  /** The scheme's own colour of the key, else its parent's, else the fallback key's; null for none. */
  override fun getColor(key: ColorKey): Color? {
    val own = directlyDefinedColors[key]
    return when {
      own == null -> parentScheme?.getColor(key) ?: key.fallbackColorKey?.let { getColor(it) }
      own === INHERITED_COLOR_MARKER -> key.fallbackColorKey?.let { getColor(it) }
      own === NULL_COLOR_MARKER -> null
      else -> own
    }
  }

  /** The scheme's own attributes of the key, else its parent's, else the fallback key's. */
  override fun getAttributes(key: TextAttributesKey?): TextAttributes? {
    if (key == null) return null
    val own = directlyDefinedAttributes[key.externalName]
    return when {
      own == null -> parentScheme?.getAttributes(key) ?: key.fallbackAttributeKey?.let { getAttributes(it) }
      own === INHERITED_ATTRS_MARKER -> key.fallbackAttributeKey?.let { getAttributes(it) }
      else -> own
    }
  }

  override val defaultBackground: Color get() = getColor(ColorKey.createColorKey("BACKGROUND")) ?: Color.WHITE

  /** Takes the attributes that the element's options give (see [EditorColorsSchemeImpl.writeScheme]). */
  fun readAttributes(element: Element) {
    for (option in element.getChildren("option").filterIsInstance<Element>()) {
      val name = option.getAttributeValue("name") ?: continue
      directlyDefinedAttributes[name] = if (option.getAttributeValue("baseAttributes") != null) INHERITED_ATTRS_MARKER
      else option.getChild("value")?.let(::readTextAttributes) ?: continue
    }
  }

  /** Takes the colours that the element's options give. */
  fun readColors(element: Element) {
    for (option in element.getChildren("option").filterIsInstance<Element>()) {
      val name = option.getAttributeValue("name") ?: continue
      directlyDefinedColors[ColorKey.find(name)] = if (option.getAttributeValue("baseAttributes") != null) INHERITED_COLOR_MARKER
      else option.getAttributeValue("value")?.let(::readColor) ?: NULL_COLOR_MARKER
    }
  }

  companion object {
    /** Stands for "take the parent scheme's colour". */
    @JvmField
    val INHERITED_COLOR_MARKER: Color = Color(0, true)

    /** Stands for "explicitly no colour". */
    @JvmField
    val NULL_COLOR_MARKER: Color = Color(0, true)

    /** Stands for "take the fallback key's attributes". */
    @JvmField
    val INHERITED_ATTRS_MARKER: TextAttributes = TextAttributes.marker()

    /**
     * Eight hex digits with alpha first, so opaque red gives "ffff0000"; the platform's scheme
     * files hold six digits with no alpha.
     */
    internal fun writeColor(color: Color?): String = color?.let { String.format("%08x", it.rgb) } ?: ""

    private fun readColor(value: String): Color? = value.takeIf { it.isNotEmpty() }?.let { Color(it.toLong(16).toInt(), true) }

    private fun readTextAttributes(value: Element): TextAttributes {
      fun color(name: String) = value.getChildren("option").filterIsInstance<Element>().firstOrNull { it.getAttributeValue("name") == name }
        ?.getAttributeValue("value")?.let(::readColor)
      return TextAttributes(color("FOREGROUND"), color("BACKGROUND"), color("EFFECT_COLOR"),
                            value.getChildren("option").filterIsInstance<Element>().firstOrNull { it.getAttributeValue("name") == "FONT_TYPE" }
                              ?.getAttributeValue("value")?.toInt() ?: 0).apply { errorStripeColor = color("ERROR_STRIPE_COLOR") }
    }
  }
}

/** A scheme that can be written as a settings element and read back. */
class EditorColorsSchemeImpl(parentScheme: EditorColorsScheme?) : AbstractColorsScheme("", parentScheme) {
  fun setAttributes(key: TextAttributesKey, attributes: TextAttributes) {
    directlyDefinedAttributes[key.externalName] = attributes
  }

  /** The scheme's own colours and attributes as an element; inherited ones are left out. */
  fun writeScheme(): Element {
    // Only colours and attributes are written; fonts, which the platform's scheme element also
    // holds, are left out, and reading fixes them at the default.
    val colors = Element("colors")
    for ((key, color) in directlyDefinedColors) {
      if (color === INHERITED_COLOR_MARKER) continue
      colors.addContent(Element("option").setAttribute("name", key.externalName).setAttribute("value", writeColor(color.takeIf { it !== NULL_COLOR_MARKER })))
    }
    val attributes = Element("attributes")
    for ((name, value) in directlyDefinedAttributes) {
      if (value === INHERITED_ATTRS_MARKER) continue
      val valueElement = Element("value")
      fun option(optionName: String, optionValue: String) = valueElement.addContent(Element("option").setAttribute("name", optionName).setAttribute("value", optionValue))
      value.foregroundColor?.let { option("FOREGROUND", writeColor(it)) }
      value.backgroundColor?.let { option("BACKGROUND", writeColor(it)) }
      value.effectColor?.let { option("EFFECT_COLOR", writeColor(it)) }
      value.errorStripeColor?.let { option("ERROR_STRIPE_COLOR", writeColor(it)) }
      option("FONT_TYPE", value.fontType.toString())
      attributes.addContent(Element("option").setAttribute("name", name).addContent(valueElement))
    }
    return Element("scheme").setAttribute("name", name).addContent(colors).addContent(attributes)
  }
}

/** A scheme the platform ships; it has no parent. */
class DefaultColorsScheme(name: String) : AbstractColorsScheme(name, null)

/** A scheme that wraps another one. */
abstract class DelegateColorScheme(val delegate: EditorColorsScheme) : EditorColorsScheme by delegate
