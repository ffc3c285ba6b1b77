// Stand-in for the host platform's descriptors of what a colour settings page lets the user colour.
package com.intellij.openapi.options.colors

import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.TextAttributesKey

class AttributesDescriptor(val displayName: String, val key: TextAttributesKey)

class ColorDescriptor(val displayName: String, val key: ColorKey, val kind: Kind) {
  enum class Kind { BACKGROUND, FOREGROUND, BACKGROUND_WITH_TRANSPARENCY, FOREGROUND_WITH_TRANSPARENCY }
}
