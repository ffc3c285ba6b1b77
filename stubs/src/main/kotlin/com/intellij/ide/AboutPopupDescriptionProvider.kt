// Stand-in for the host platform's providers of lines in the About popup (extension point
// "com.intellij.aboutPopupDescriptionProvider").
package com.intellij.ide

import com.intellij.openapi.extensions.ExtensionPointName

interface AboutPopupDescriptionProvider {
  /** The line to add; null adds none. */
  fun getDescription(): String?

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<AboutPopupDescriptionProvider>("com.intellij.aboutPopupDescriptionProvider")
  }
}
