package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.InsetValueProvider
import com.intellij.openapi.editor.ex.util.EditorUtil

class FrontendInlayModelAdapterCreateRendererAdjustToNextTextEqualWidthClosure(private val adapter: FrontendInlayModelAdapter, private val base: InlayPresentation, private val reservedWidth: Int) : InsetValueProvider {
  fun getInset(roundUp: Boolean): Int {
    val spaceWidth = EditorUtil.getPlainSpaceWidth(adapter.editor)
    // Pads the inlay so that its width plus reservedWidth becomes a multiple of the space width,
    // e.g. space 7, width 10, reserved 0 gives 7 - 3 = 4.
    var additionalWidth = spaceWidth - (base.width + reservedWidth) % spaceWidth

    // An exact multiple would otherwise add a whole space.
    if (additionalWidth == spaceWidth) {
      additionalWidth = 0
    }

    // Odd padding puts the extra pixel on the left: 5 splits as 3 left, 2 right.
    return if (roundUp) (additionalWidth + 1) / 2 else additionalWidth / 2
  }

  override val left: Int
    get() {
      return getInset(true)
    }

  override val right: Int
    get() {
      return getInset(false)
    }
}
