/*
 * Renders the highlighters of an editor and/or document as tagged annotations inside the document
 * text, so backend-side and frontend-side highlighting can be compared as plain strings. The
 * backend path synchronously asks the backend, through the diagnostics registered for the editor
 * or document, for a dump of its highlighter models. The frontend path reads the local markup
 * models instead. Both paths turn each kept highlighter into HighlighterDumpData (offsets, tag,
 * optional extra text) and hand the list to annotateTextWithHighlighterDumpData.
 */
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.FoldingHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.HintInlayHighlighterModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.ui.toSimpleText
import com.jetbrains.rdclient.daemon.diagnostics.MarkupDiagnosticsExtension
import com.jetbrains.rdclient.daemon.highlighters.foldings.foldingInfo
import com.jetbrains.rdclient.daemon.highlighters.inlays.inlayInfo
import com.jetbrains.rdclient.services.IdeBackend

/**
 * Document-only variant: passing a null editor means only document-level highlighters are
 * collected.
 */
fun getBackendDumpSync(
  project: Project,
  document: Document,
  getName: (HighlighterModel) -> String? = { it.properties.demoTextTag },
) = getBackendDumpSync(project, editor = null, document, getName)

/**
 * When includeDocument is true, document-level highlighters are dumped alongside editor-level
 * ones; the editor must belong to a project or the !! below throws.
 */
fun getBackendDumpSync(
  editor: Editor,
  includeDocument: Boolean,
  getName: (HighlighterModel) -> String? = { it.properties.demoTextTag },
): String {
  val project = editor.project!!
  return getBackendDumpSync(project, editor, if (includeDocument) editor.document else null, getName)
}

private fun getBackendDumpSync(
  project: Project,
  editor: Editor?,
  document: Document?,
  getName: (HighlighterModel) -> String? = { it.properties.demoTextTag },
): String {
  // At least one source is required, and when both are given they must share one document so all
  // offsets refer to the same text.
  assert(editor != null || document != null)
  if (editor != null && document != null) {
    assert(editor.document == document)
  }
  val models = mutableListOf<HighlighterModel>()
  val backend = IdeBackend.getInstance(project)
  // Editor highlighters are fetched only when diagnostics are registered for this editor;
  // otherwise that source is skipped without error.
  if (editor != null && MarkupDiagnosticsExtension.getDiagnostics(editor) != null) {
    val diagnostics = MarkupDiagnosticsExtension.getDiagnostics(editor)!!
    val editorModels = backend.callSynchronously(diagnostics.dumpAllHighlighters, -1, project.lifetime)?.elements.orEmpty()
    models.addAll(editorModels.map { it.highlighter })
  }
  if (document != null && MarkupDiagnosticsExtension.getDiagnostics(project, document) != null) {
    val documentDiagnostics = MarkupDiagnosticsExtension.getDiagnostics(project, document)!!
    val documentModels = backend.callSynchronously(documentDiagnostics.dumpAllHighlighters, -1, project.lifetime)!!.elements
    models.addAll(documentModels.map { it.highlighter })
  }
  val text = (editor?.document ?: document)!!.text
  // Backend bulbs and any model for which getName returns null are dropped, so with the default
  // getName only models carrying a demoTextTag appear.
  val highlighters = models.mapNotNull { highlighterModel ->
    if (highlighterModel.isBackendBulb) return@mapNotNull null
    val name = getName(highlighterModel) ?: return@mapNotNull null
    // Folding placeholder takes precedence over inlay text
    val additionalText = (highlighterModel as? FoldingHighlighterModel)?.placeholderText
                         ?: (highlighterModel as? HintInlayHighlighterModel)?.text?.let { toSimpleText(it) }
    HighlighterDumpData(start = highlighterModel.start, end = highlighterModel.end, name, additionalText)
  }
  return annotateTextWithHighlighterDumpData(text, highlighters)
}

fun getFrontendDump(
  project: Project,
  document: Document,
) = getFrontendDump(project, editor = null, document)

fun getFrontendDump(
  editor: Editor,
  includeDocument: Boolean,
): String {
  val project = editor.project!!
  return getFrontendDump(project, editor, if (includeDocument) editor.document else null)
}

private fun getFrontendDump(
  project: Project,
  editor: Editor?,
  document: Document?,
): String {
  assert(editor != null || document != null)
  if (editor != null && document != null) {
    assert(editor.document == document)
  }
  val models = mutableListOf<RangeHighlighter>()
  if (editor != null) {
    models.addAll(editor.markupModel.allHighlighters)
  }
  if (document != null) {
    // The true argument asks for the document markup model to be created if the document has none
    // yet.
    models.addAll(DocumentMarkupModel.forDocument(document, project, true).allHighlighters)
  }
  val text = (editor?.document ?: document)!!.text
  // Unlike the backend path, a kept highlighter without a tag is not skipped:
  // backendDemoTextTagOrThrow throws.
  val highlighters = models.filter {
    it.isBackendHighlighter && !it.isBackendBulb
  }.map {
    HighlighterDumpData(
      start = it.startOffset,
      end = it.endOffset, 
      tagName = it.backendDemoTextTagOrThrow,
      additionalText = it.foldingInfo?.placeholderText
                       ?: it.inlayInfo?.text?.let { text -> toSimpleText(text) }
    )
  }
  return annotateTextWithHighlighterDumpData(text, highlighters)
}
