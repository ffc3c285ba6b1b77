/*
 * Adapts an editor range highlighter to the platform's rendered-documentation item interfaces on
 * the frontend. It holds the highlighter, an optional custom fold region that shows the rendered
 * text, and a gutter renderer whose click action is what toggle triggers. Setting foldRegion
 * copies the gutter icon's visibility between the highlighter's icon and the fold region's icon.
 * setIconVisible acts on the valid fold region if there is one, otherwise on the highlighter, and
 * then repaints the gutter at that line.
 */
package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.codeInsight.documentation.render.DocRenderItem
import com.intellij.codeInsight.documentation.render.MutableDocRenderItem
import com.intellij.lang.documentation.ide.IdeDocumentationTargetProvider
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.InlineDocumentation
import com.intellij.psi.util.PsiEditorUtil

import javax.swing.JComponent

class FrontendDocRenderItem(highlighter: RangeHighlighter, override val editor : Editor)
  : DocRenderItem, MutableDocRenderItem
{
  override var highlighter : RangeHighlighter = highlighter
  // Backend id of this region, used by the link handler when it sends navigation events; while
  // null, those events are dropped.
  var regionBackendId : Long? = null

  override var textToRender : String? = null
  override var foldRegion : CustomFoldRegion? = null
    set(value) {
      // On clearing, updateIcon runs before the field is reset, so it still sees the outgoing
      // region; on setting, the field is assigned first so updateIcon sees the new one.
      if (value == null) {
        updateIcon()
        field = null
      } else {
        field = value
        updateIcon()
      }
    }

  // Returned as the folding gutter icon and used by toggle; while null, toggle does nothing.
  var renderer : GutterIconRenderer? = null

  override fun calcFoldingGutterIconRenderer(): GutterIconRenderer? = renderer

  override fun setIconVisible(visible: Boolean) {
    if (foldRegion?.isValid == true) {
      // With no icon on the region, nothing changes and nothing is repainted.
      val gutterIconRenderer = foldRegion!!.gutterIconRenderer ?: return

      gutterIconRenderer.setVisible(visible)

      repaintGutter(editor.offsetToXY(foldRegion!!.startOffset).y)
    } else {
      val gutterIconRenderer = highlighter.gutterIconRenderer ?: return

      gutterIconRenderer.setVisible(visible)

      // The cast requires an EditorImpl. The y is the top of the visual line that holds the
      // highlighter's start.
      val txy: Int = editor.visualLineToY((editor as EditorImpl).offsetToVisualLine(highlighter.startOffset))

      repaintGutter(txy)
    }
  }

  override fun toggle() {
    // Runs the renderer's click action with a data context that answers only the project and
    // editor keys; any other key gets null.
    renderer?.clickAction?.actionPerformed(AnActionEvent.createFromDataContext(
      "",
      null
    ) { dataId ->
      if (CommonDataKeys.PROJECT.`is`(dataId)) editor.project
      else if (CommonDataKeys.EDITOR.`is`(dataId)) editor
      else null
    })
  }

  override fun getInlineDocumentation(): InlineDocumentation? = null

  // Resolves the target from the highlighter's start offset instead of from inline documentation,
  // and takes the first one; returns null without a project or when no target is found.
  override fun getInlineDocumentationTarget(): DocumentationTarget? {
    val project = editor.project ?: return null

    val targets = IdeDocumentationTargetProvider.getInstance(project)
                    .documentationTargets(editor, PsiEditorUtil.getPsiFile(editor), highlighter.startOffset)
    return targets.firstOrNull()
  }

  // Carries the icon visibility over between the fold region's and the highlighter's gutter icon
  private fun updateIcon() {
    if (foldRegion?.isValid == true) {
      val prevState = highlighter.gutterIconRenderer?.isVisible() ?: false

      foldRegion?.gutterIconRenderer?.setVisible(prevState)
      return
    }

    val prevState = foldRegion?.gutterIconRenderer?.isVisible() ?: false

    highlighter.gutterIconRenderer?.setVisible(prevState)
  }

  private fun repaintGutter(startY: Int) {
    val gutter = editor.gutter as JComponent

    // Repaints across the full gutter width, starting at startY.
    gutter.repaint(0, startY, gutter.width, startY + editor.lineHeight)
  }
}
