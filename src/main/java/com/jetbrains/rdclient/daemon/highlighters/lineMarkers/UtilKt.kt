/*
 * Converts between protocol and platform types for line markers: mouse button numbers become
 * MouseButtonKind values, and protocol marker positions become editor renderer positions.
 */
package com.jetbrains.rdclient.daemon.highlighters.lineMarkers

import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.jetbrains.rd.ide.model.LineMarkerPosition
import com.jetbrains.rd.ide.model.MouseButtonKind

/**
 * Only 1, 2 and 3 are mapped. Any other number, including 0, throws IllegalStateException.
 */
internal fun Int.toModel() = when (this) {
  1 -> MouseButtonKind.BUTTON1
  2 -> MouseButtonKind.BUTTON2
  3 -> MouseButtonKind.BUTTON3
  else -> throw IllegalStateException("unknown button")
}

internal fun LineMarkerPosition.fromModel() = when (this) {
  LineMarkerPosition.LEFT -> LineMarkerRendererEx.Position.LEFT
  LineMarkerPosition.RIGHT -> LineMarkerRendererEx.Position.RIGHT
  LineMarkerPosition.CUSTOM -> LineMarkerRendererEx.Position.CUSTOM
}
