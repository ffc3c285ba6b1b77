// Stand-in for the host's embedding of Swing components in an editor, each in a block inlay of its
// own (kept with the component; headless, nothing is laid out).
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import javax.swing.JComponent

class EditorEmbeddedComponentManager {
  class ResizePolicy private constructor() {
    companion object {
      fun none() = ResizePolicy()
    }
  }

  /**
   * resizePolicy and rendererFactory are kept but never read here. The host uses them to size and
   * to draw the embedded component.
   */
  class Properties(val resizePolicy: ResizePolicy, val rendererFactory: Any?, val relatesToPrecedingText: Boolean, val showAbove: Boolean,
                   val showWhenFolded: Boolean, val fullWidth: Boolean, val priority: Int, val offset: Int)

  /** The renderer of an embedded component's inlay. */
  class ComponentRenderer(val component: JComponent, val fullWidth: Boolean) : EditorCustomElementRenderer {
    override fun calcWidthInPixels(inlay: Inlay<*>): Int = component.preferredSize.width
  }

  /** Puts the component in a block inlay at the properties' offset. */
  fun addComponent(editor: Editor, component: JComponent, properties: Properties): Inlay<*>? =
    editor.inlayModel.addBlockElement(properties.offset, InlayProperties().relatesToPrecedingText(properties.relatesToPrecedingText)
      .showAbove(properties.showAbove).showWhenFolded(properties.showWhenFolded).priority(properties.priority),
                                      ComponentRenderer(component, properties.fullWidth))

  companion object {
    private val instance = EditorEmbeddedComponentManager()
    fun getInstance(): EditorEmbeddedComponentManager = instance
  }
}
