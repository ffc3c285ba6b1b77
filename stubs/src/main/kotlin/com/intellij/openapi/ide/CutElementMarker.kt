// Stand-in for the host platform's cut markers: the views ask them which elements were cut and wait
// to be pasted, to show those greyed (extension point "com.intellij.cutElementMarker").
package com.intellij.openapi.ide

import com.intellij.openapi.extensions.ExtensionPointName

interface CutElementMarker {
  fun isCutElement(element: Any?): Boolean

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<CutElementMarker>("com.intellij.cutElementMarker")
  }
}
