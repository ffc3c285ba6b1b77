// Stand-in for the host platform's presentation of a target (of documentation, navigation...): its
// text, container, location, icons and colours.
package com.intellij.platform.backend.presentation

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import javax.swing.Icon

interface TargetPresentation {
  fun getBackgroundColor(): Color?
  fun getIcon(): Icon?
  fun getPresentableText(): String
  fun getPresentableTextAttributes(): TextAttributes?
  fun getContainerText(): String?
  fun getContainerTextAttributes(): TextAttributes?
  fun getLocationText(): String?
  fun getLocationIcon(): Icon?

  class Builder internal constructor(private val text: String) {
    // All but the text is null here, since this builder has no setters, while the platform's
    // builder can also set icon, container, location and colours.
    fun presentation(): TargetPresentation = object : TargetPresentation {
      override fun getBackgroundColor(): Color? = null
      override fun getIcon(): Icon? = null
      override fun getPresentableText(): String = text
      override fun getPresentableTextAttributes(): TextAttributes? = null
      override fun getContainerText(): String? = null
      override fun getContainerTextAttributes(): TextAttributes? = null
      override fun getLocationText(): String? = null
      override fun getLocationIcon(): Icon? = null
    }
  }

  companion object {
    @JvmStatic
    fun builder(presentableText: String): Builder = Builder(presentableText)
  }
}
