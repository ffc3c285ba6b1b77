// Stand-in for the host platform's keys of text attributes, one per external name.
package com.intellij.openapi.editor.colors

import java.util.concurrent.ConcurrentHashMap

class TextAttributesKey private constructor(val externalName: String) {
  /** The key whose attributes this one shows when a scheme defines none for it. */
  var fallbackAttributeKey: TextAttributesKey? = null
    private set

  override fun toString() = externalName

  companion object {
    private val keys = ConcurrentHashMap<String, TextAttributesKey>()

    @JvmStatic
    fun createTextAttributesKey(externalName: String): TextAttributesKey = keys.computeIfAbsent(externalName, ::TextAttributesKey)

    /** The key of the name, falling back to [fallbackAttributeKey]. */
    @JvmStatic
    fun createTextAttributesKey(externalName: String, fallbackAttributeKey: TextAttributesKey?): TextAttributesKey =
      createTextAttributesKey(externalName).also { if (fallbackAttributeKey != null) it.fallbackAttributeKey = fallbackAttributeKey }

    /** The key of the name, made when there is none yet. */
    @JvmStatic
    fun find(externalName: String): TextAttributesKey = createTextAttributesKey(externalName)
  }
}
