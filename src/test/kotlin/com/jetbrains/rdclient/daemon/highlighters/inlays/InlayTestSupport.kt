package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.Editor
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.thinclient.TestClient
import standin.BackendMarkup

/** The editor's inlays as `show` prints them: offset and text, by offset (on the UI thread). */
fun inlays(editor: Editor): String {
  // One length bounds all three queries, so inlays of every kind anywhere in the document are
  // listed.
  val length = editor.document.textLength
  // sortedBy is stable, so inlays at the same offset keep the order inline, after-line-end, block.
  // joinToString separates entries with ", ".
  return (editor.inlayModel.getInlineElementsInRange(0, length) + editor.inlayModel.getAfterLineEndElementsInRange(0, length) +
          editor.inlayModel.getBlockElementsInRange(0, length)).sortedBy { it.offset }.joinToString { "${it.offset} '${it.renderer}'" }
}

/** Makes the backend add the model that [create] makes (of its id and version, and the highlighter properties) to the file's editors. */
fun TestClient.backendAdds(path: String, offset: Int, create: (Long, RdDocumentVersion, HighlighterProperties) -> HighlighterModel): String =
  onEdt { backend.markup.add(path, ofEditors = true, offset, offset) { id, version, _ -> create(id, version, HighlighterProperties("Inlay", null, false, false, false)) } }

/**
 * Inlay tests add their models on the same layer the backend markup uses.
 */
const val LAYER = BackendMarkup.LAYER
