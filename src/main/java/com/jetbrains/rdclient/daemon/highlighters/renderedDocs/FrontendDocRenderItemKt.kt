@file:JvmName("FrontendDocRenderItemKt")

package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.ui.LayeredIcon

// Visibility is the enabled state of layer 0 of a layered icon; null for other icons
internal fun GutterIconRenderer.isVisible() = (icon as? LayeredIcon)?.isLayerEnabled(0)

/**
 * Does nothing unless the icon is a LayeredIcon.
 */
internal fun GutterIconRenderer.setVisible(visible: Boolean) {
  (icon as? LayeredIcon)?.setLayerEnabled(0, visible)
}
