// Stand-in for the host platform's highlighting of usages and braces in an editor: highlighters that
// go on some actions (escape, any key...) as their hide flags say, and the line marker of a matched
// brace.
package com.intellij.codeInsight.highlighting

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.awt.Graphics
import java.awt.Rectangle

@Service(Service.Level.PROJECT)
class HighlightManagerImpl {
  /** Takes the highlighter out of the editor's hidable highlighters. */
  fun removeSegmentHighlighter(editor: Editor, highlighter: RangeHighlighter): Boolean = HIDE_FLAGS.get(highlighter)?.let {
    // Only the hide flags are cleared here; the highlighter stays in the markup model, unlike the
    // platform, which disposes it.
    HIDE_FLAGS.set(highlighter, null)
    true
  } ?: false

  companion object {
    private val HIDE_FLAGS = Key<Int>("HighlightManagerImpl.hideFlags")

    /** The editor hides the highlighter on the actions that the flags name. */
    @JvmStatic
    fun addEditorHighlighterWithHideFlags(editor: Editor, highlighter: RangeHighlighter, flags: Int) = HIDE_FLAGS.set(highlighter, flags)

    /** The hide flags of a highlighter of the editor; null for one that no action hides. */
    @JvmStatic
    fun getHideFlags(highlighter: RangeHighlighter): Int? = HIDE_FLAGS.get(highlighter)

    @JvmStatic
    fun getInstance(project: Project): HighlightManagerImpl = project.service()
  }
}

object BraceHighlightingHandler {
  /** The marker beside the lines of a matched brace, its arrow to the right or left. Headless, it paints nothing. */
  @JvmStatic
  fun createLineMarkerRenderer(rightArrow: Boolean): LineMarkerRenderer = object : LineMarkerRendererEx {
    override fun getPosition(): LineMarkerRendererEx.Position = if (rightArrow) LineMarkerRendererEx.Position.RIGHT else LineMarkerRendererEx.Position.LEFT
    override fun paint(editor: Editor, g: Graphics, r: Rectangle) {}
  }
}
