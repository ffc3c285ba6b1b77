/*
 * Mirrors backend highlighters that carry file annotation info as banners at the top of one
 * editor, by listening to that editor's markup changes. When highlighters are added in bulk, each
 * matching one gets a FileLevelIntentionComponent, which is stored on its annotation info. Before
 * highlighters are removed in bulk, that stored component is taken off the editor and cleared.
 * afterUpdated does nothing, so a banner is only created on add and removed on remove.
 */
package com.jetbrains.rdclient.daemon.highlighters.fileAnnotations

import com.intellij.codeInsight.intention.impl.FileLevelIntentionComponent
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.jetbrains.rd.ide.model.FileAnnotationType
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.util.isBackendHighlighter
import com.jetbrains.rdclient.editors.getPsiFile

class FrontendFileAnnotationModelAdapter(val editor: Editor) : FrontendMarkupAdapterListener {
  private val textEditorProvider = TextEditorProvider.getInstance()
  /**
   * Requires the editor to belong to a project; the !! throws when it does not.
   */
  private val fileEditorManager = FileEditorManager.getInstance(editor.project!!)

  /**
   * Only backend highlighters with annotation info are considered, so frontend-only highlighters
   * never produce or remove banners.
   */
  private fun getBackendFileLevelAnnotations(highlighters: Collection<RangeHighlighterEx>) = highlighters.filter {
    it.isBackendHighlighter && it.fileAnnotation != null
  }

  override fun afterBulkAdd(highlighters: List<RangeHighlighterEx>) {
    val textEditor = textEditorProvider.getTextEditor(editor)

    val annotations = getBackendFileLevelAnnotations(highlighters)

    if (annotations.isEmpty()) {
      return
    }

    // If the editor has no PSI file, none of the annotations in this batch get a banner, and their
    // component stays null.
    val psiFile = editor.getPsiFile() ?: return

    for (highlighter in annotations) {
      val annotation = highlighter.fileAnnotation!!

      val tooltip = highlighter.errorStripeTooltip?.toString()
      // Maps the protocol type to a platform severity; any type other than ERROR or WARN is shown
      // as information.
      val severity = when (annotation.type) {
        FileAnnotationType.ERROR -> HighlightSeverity.ERROR
        FileAnnotationType.WARN -> HighlightSeverity.WARNING
        FileAnnotationType.INFO -> HighlightSeverity.INFORMATION
        else -> HighlightSeverity.INFORMATION
      }

      val component = FileLevelIntentionComponent(annotation.description, severity, null, null, psiFile, editor, tooltip)
      // The component is kept on the annotation so that beforeBulkRemove removes the same instance
      // that was added here.
      annotation.component = component
      fileEditorManager.addTopComponent(textEditor, component)
    }
  }

  override fun afterUpdated(highlighter: RangeHighlighterEx) {
  }

  override fun beforeBulkRemove(highlighters: List<RangeHighlighterEx>) {
    val textEditor = textEditorProvider.getTextEditor(editor)

    for (highlighter in getBackendFileLevelAnnotations(highlighters)) {
      val annotation = highlighter.fileAnnotation!!
      // Annotations that never received a banner, such as when no PSI file existed at add time,
      // are skipped.
      val component = annotation.component ?: continue
      fileEditorManager.removeTopComponent(textEditor, component)
      // Clearing the reference prevents a later removal pass from removing the same component
      // twice.
      annotation.component = null
    }
  }
}
