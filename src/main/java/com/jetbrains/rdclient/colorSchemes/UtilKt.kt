/*
 * Converts protocol display priorities to platform ones and merges attribute and color overrides
 * into an existing color scheme. patch puts the overrides into a temporary scheme and serializes
 * it to XML. It then passes that XML's attributes and colors sections to the receiver's own
 * readers, so the overrides are applied the same way as when a scheme is read from XML.
 */
package com.jetbrains.rdclient.colorSchemes

import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.colors.impl.AbstractColorsScheme
import com.intellij.openapi.editor.colors.impl.EditorColorsSchemeImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.psi.codeStyle.DisplayPriority
import com.jetbrains.ide.model.highlighterRegistration.SettingsPageDisplayPriority
import java.awt.Color
import org.jdom.Element

/**
 * A one-to-one mapping; the when covers every enum constant, so adding a constant without a branch
 * here fails compilation.
 */
fun SettingsPageDisplayPriority.toDisplayPriority() = when(this) {
  SettingsPageDisplayPriority.GENERAL_SETTINGS -> DisplayPriority.GENERAL_SETTINGS
  SettingsPageDisplayPriority.FONT_SETTINGS -> DisplayPriority.FONT_SETTINGS
  SettingsPageDisplayPriority.COMMON_SETTINGS -> DisplayPriority.COMMON_SETTINGS
  SettingsPageDisplayPriority.CODE_SETTINGS -> DisplayPriority.CODE_SETTINGS
  SettingsPageDisplayPriority.KEY_LANGUAGE_SETTINGS -> DisplayPriority.KEY_LANGUAGE_SETTINGS
  SettingsPageDisplayPriority.LANGUAGE_SETTINGS -> DisplayPriority.LANGUAGE_SETTINGS
  SettingsPageDisplayPriority.OTHER_SETTINGS -> DisplayPriority.OTHER_SETTINGS
}

fun AbstractColorsScheme.patch(attributes: Map<String, TextAttributes>,
                               colors: Map<String, Color>) {
  // Keys are resolved by name with find, which creates a key when none of that name exists, so
  // every name in both maps is stored.
  val scheme = EditorColorsSchemeImpl(null).apply {
    name = "temp"
    for ((key, value) in attributes) {
      val k = TextAttributesKey.find(key)
      setAttributes(k, value)
    }

    for ((key, value) in colors) {
      val k = ColorKey.find(key)
      setColor(k, value)
    }
  }

  val attributesElement = scheme.writeScheme().getChild("attributes")
  if (attributesElement != null) {
    // Attributes set to the inherit marker get an option naming their fallback key through
    // baseAttributes, so they keep inheriting after the read; keys without a fallback or an
    // external name are skipped.
    for ((keyName, attr) in scheme.directlyDefinedAttributes) {
      if (attr !== AbstractColorsScheme.INHERITED_ATTRS_MARKER) continue

      val key: TextAttributesKey = TextAttributesKey.find(keyName)
      val baseKey = key.fallbackAttributeKey ?: continue
      val baseKeyName = baseKey.externalName ?: continue

      attributesElement.addContent(Element("option").setAttribute("name", key.externalName).setAttribute("baseAttributes", baseKeyName))
    }

    readAttributes(attributesElement)
  }
  // The temporary scheme is serialized a second time to get its colors section.
  val colorsElement = scheme.writeScheme().getChild("colors")
  if (colorsElement != null) {
    for ((keyName, attr) in colors) {
      if (attr !== AbstractColorsScheme.INHERITED_COLOR_MARKER) continue

      val key: ColorKey = ColorKey.find(keyName)
      val baseKey = key.fallbackColorKey ?: continue
      val baseKeyName = baseKey.externalName ?: continue

      colorsElement.addContent(Element("option").setAttribute("name", key.externalName).setAttribute("baseAttributes", baseKeyName))
    }

    readColors(colorsElement)
  }
}
