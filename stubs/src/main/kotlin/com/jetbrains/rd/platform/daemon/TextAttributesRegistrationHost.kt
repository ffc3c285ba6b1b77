// Stand-in for the remote-development platform's registry of the text attributes that the backend
// names by key.
package com.jetbrains.rd.platform.daemon

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.jetbrains.ide.model.highlighterRegistration.IdeaTextAttributesKey
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import java.util.concurrent.ConcurrentHashMap

class TextAttributesRegistrationHost {
  private val attributes = ConcurrentHashMap<String, TextAttributes>()

  /** Registers the attributes that the key names. */
  fun registerTextAttributes(key: String, textAttributes: TextAttributes) {
    attributes[key] = textAttributes
  }

  /** The attributes registered under the key; null for no key or an unknown one. */
  fun getTextAttributes(key: String?): TextAttributes? = key?.let(attributes::get)

  /** The frontend's key of the model, with the key it falls back to. */
  fun getTextAttributesKey(model: TextAttributesKeyModel): TextAttributesKey =
    TextAttributesKey.createTextAttributesKey(model.externalName, (model as? IdeaTextAttributesKey)?.fallback?.let { getTextAttributesKey(it) })

  companion object {
    @JvmStatic
    fun getInstance(): TextAttributesRegistrationHost = service()
  }
}
