/*
 * A color settings page whose name, priority, demo text, descriptors and tag maps all come from
 * the constructor and are returned unchanged, with plain-text highlighting and no icon.
 */
package com.jetbrains.rdclient.colorSchemes

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.PlainSyntaxHighlighter
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.psi.codeStyle.DisplayPriority
import com.intellij.psi.codeStyle.DisplayPrioritySortable
import javax.swing.Icon

open class ProtocolColorSettingsPage(private val name: String,
                                     val id: String,
                                     private val _priority: DisplayPriority,
                                     private val text: String,
                                     private val attributeDescriptors: Array<AttributesDescriptor>,
                                     private val colorDescriptors: Array<ColorDescriptor>,
                                     private val additionalHighlightingMap: Map<String, TextAttributesKey>,
                                     private val additionalInlineElementMap: Map<String, TextAttributesKey>,
                                     val additionalDataMap: Map<String, String>? = null) : ColorSettingsPage, DisplayPrioritySortable {
  /**
   * Through DisplayPrioritySortable, this value is what places the page among other settings
   * pages.
   */
  override fun getPriority(): DisplayPriority = _priority

  override fun getDisplayName(): String = name

  override fun getIcon(): Icon? = null

  /**
   * A new plain highlighter is created on each call, so the demo text gets no lexer-based coloring
   * and only the tag maps below color it.
   */
  override fun getHighlighter(): PlainSyntaxHighlighter = PlainSyntaxHighlighter()

  override fun getAttributeDescriptors(): Array<AttributesDescriptor> = attributeDescriptors
  override fun getColorDescriptors(): Array<ColorDescriptor> = colorDescriptors

  override fun getDemoText(): String = text

  /**
   * Maps tag names used in the demo text to the attribute keys applied to the tagged ranges.
   */
  override fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey> = additionalHighlightingMap
  /**
   * Maps inline element names in the demo text to their attribute keys, returned as passed in.
   */
  override fun getAdditionalInlineElementToDescriptorMap(): Map<String, TextAttributesKey> = additionalInlineElementMap
}
