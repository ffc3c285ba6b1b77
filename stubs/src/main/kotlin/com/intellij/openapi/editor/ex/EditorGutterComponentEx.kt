// Stand-in for the host platform's editor gutter component: the data it gives to actions run from it,
// and the markup it shows, which it lays out again on request.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.actionSystem.DataKey
import javax.swing.JComponent

abstract class EditorGutterComponentEx : JComponent(), com.intellij.openapi.editor.EditorGutter {
  /** Lays out the gutter's markup again after it changed. */
  abstract fun revalidateMarkup()

  private val gutterListeners = java.util.concurrent.CopyOnWriteArrayList<com.intellij.openapi.editor.impl.EditorGutterListener>()

  /** Where the areas of the gutter start, in pixels from its left. */
  open val lineMarkerAreaOffset: Int get() = 0
  open val iconAreaOffset: Int get() = 8
  open val lineMarkerFreePaintersAreaOffset: Int get() = 24
  open val iconsAreaWidth: Int get() = 16

  /** The icons the gutter shows on the line. */
  abstract fun getGutterRenderers(line: Int): List<com.intellij.openapi.editor.markup.GutterIconRenderer>

  /** The centre of the icon in the gutter; null for an icon it does not show. */
  abstract fun getCenterPoint(renderer: com.intellij.openapi.editor.markup.GutterIconRenderer): java.awt.Point?

  fun addEditorGutterListener(listener: com.intellij.openapi.editor.impl.EditorGutterListener, parentDisposable: com.intellij.openapi.Disposable) {
    gutterListeners.add(listener)
    com.intellij.openapi.util.Disposer.register(parentDisposable) { gutterListeners.remove(listener) }
  }

  /** The mouse entered (true) or left the icon of a gutter renderer. */
  fun hover(event: com.intellij.openapi.editor.impl.event.EditorGutterHoverEvent, started: Boolean) =
    gutterListeners.forEach { if (started) it.hoverStarted(event) else it.hoverEnded(event) }

  /** Whether the gutter paints its own background. */
  protected var paintsBackground: Boolean = true

  fun setPaintBackground(value: Boolean) {
    paintsBackground = value
  }

  companion object {
    /** The logical line under the mouse when an action runs from the gutter. */
    @JvmField
    val LOGICAL_LINE_AT_CURSOR: DataKey<Int> = DataKey.create("EditorGutter.LOGICAL_LINE_AT_CURSOR")
  }
}
