/*
 * Extends the protocol color settings page with rainbow highlighting by adding a map of rainbow
 * descriptors and resolving a language for the page. Every other setting goes straight through to
 * the base page's constructor, and the base page serves it unchanged. The language comes from the
 * display name, so the page's name also decides which language its rainbow settings belong to.
 */
package com.jetbrains.rdclient.colorSchemes

import com.intellij.lang.Language
import com.intellij.lang.LanguageUtil
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.RainbowColorSettingsPage
import com.intellij.psi.codeStyle.DisplayPriority

class ProtocolRainbowColorSettingsPage(name: String,
                                       id: String,
                                       _priority: DisplayPriority,
                                       text: String,
                                       attributeDescriptors: Array<AttributesDescriptor>,
                                       colorDescriptors: Array<ColorDescriptor>,
                                       additionalHighlightingMap: Map<String, TextAttributesKey>,
                                       additionalInlineElementMap: Map<String, TextAttributesKey>,
                                       additionalDataMap: Map<String, String>?,
                                       private val rainbowTypes: Map<String, TextAttributesKey>)
  : RainbowColorSettingsPage, ProtocolColorSettingsPage(name, id, _priority, text, attributeDescriptors, colorDescriptors, additionalHighlightingMap, additionalInlineElementMap, additionalDataMap) {
  /**
   * Looks up a registered language from the page's display name; when none is found, Language.ANY
   * is returned, so the result is never null.
   */
  override fun getLanguage(): Language =
    LanguageUtil.findRegisteredLanguage(displayName) ?: Language.ANY

  /**
   * The map given to the constructor is returned as is, with no copy or filtering.
   */
  override fun getRainbowDescriptors(): Map<String, TextAttributesKey> {
    return rainbowTypes
  }
}
