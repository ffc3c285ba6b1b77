/*
 * Lets plugins remap highlighter text attribute keys that arrive from the protocol model, either
 * by external name alone or by name together with a scheme and attribute id. The companion asks
 * every registered extension in list order, keeps the first non-null key and logs a warning when
 * more than one extension answers. Attribute lookups resolve the key this way and then read its
 * attributes from the global color scheme. They return null when no extension maps the name.
 */
package com.jetbrains.rdclient.highlighting

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel

/**
 * For cases where we need to adjust text attribute mappings from a plugin.
 */
interface FrontendHighlighterAttributeCustomizer {
  /**
   * Returns the key this customizer maps the external name to, or null to leave the name to other
   * customizers.
   */
  fun getTextAttributesKey(externalName: String): TextAttributesKey?

  /**
   * This method will be invoked for all text attributes with a specific id.
   * If **any** customizer will return a text attribute key for a pair of external name and attribute id, it will be used.
   */
  fun getTextAttributesKey(
    scheme: EditorColorsScheme,
    externalName: String,
    attributeId: String,
  ): TextAttributesKey?

  companion object {
    val EP_NAME: ExtensionPointName<FrontendHighlighterAttributeCustomizer> =
      ExtensionPointName.create("com.intellij.rdclient.highlighting.frontendHighlighterAttributeCustomizer")

    val LOG = Logger.getInstance(FrontendHighlighterAttributeCustomizer::class.java)

    // Only the key's external name is used, so a key that no extension maps yields null even if
    // the key itself has attributes.
    fun getTextAttributes(textAttributesKey: TextAttributesKey): TextAttributes? {
      val externalName = textAttributesKey.externalName
      return doGetTextAttributes(externalName)
    }

    fun getTextAttributes(textAttributesKeyModel: TextAttributesKeyModel): TextAttributes? {
      return doGetTextAttributes(textAttributesKeyModel.externalName)
    }

    fun getTextAttributesKey(keyModel: TextAttributesKeyModel): TextAttributesKey? {
      return doGetTextAttributesKey(keyModel.externalName)
    }

    fun getTextAttributesKey(
      scheme: EditorColorsScheme,
      keyModel: TextAttributesKeyModel,
      attributeId: String,
    ): TextAttributesKey? {
      return doGetTextAttributesKey(scheme, keyModel.externalName, attributeId)
    }

    // Attributes are read from the global scheme, not from an editor-specific one.
    private fun doGetTextAttributes(externalName: String): TextAttributes? {
      val key = doGetTextAttributesKey(externalName)
      if (key != null) {
        val scheme = EditorColorsManager.getInstance().globalScheme
        return scheme.getAttributes(key)
      }
      return null
    }

    private fun doGetTextAttributesKey(externalName: String): TextAttributesKey? {
      // Every extension is called, even after one has answered. If two answer, the warning lists
      // both and the one earlier in the extension list wins.
      val textAttributeKeys = EP_NAME.extensionList.mapNotNull { it.getTextAttributesKey(externalName) }
      if (textAttributeKeys.size > 1) {
        LOG.warn("Model '$externalName' is mapped to more than one text attribute key: $textAttributeKeys")
      }
      return textAttributeKeys.firstOrNull()
    }

    private fun doGetTextAttributesKey(
      scheme: EditorColorsScheme,
      externalName: String,
      attributeId: String,
    ): TextAttributesKey? {
      // This is the same resolution as the name-only lookup, but each extension also sees the
      // scheme and attribute id, so the chosen key can differ per scheme.
      val textAttributeKeys = EP_NAME.extensionList.mapNotNull { it.getTextAttributesKey(scheme, externalName, attributeId) }
      if (textAttributeKeys.size > 1) {
        LOG.warn("Model '$externalName' (attributeId: $attributeId) is mapped to more than one text attribute key: $textAttributeKeys")
      }
      return textAttributeKeys.firstOrNull()
    }
  }
}
