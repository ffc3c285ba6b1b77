/*
 * Keeps frontend-rendered inlays in step with document edits. After attach, each change outside
 * bulk mode first refreshes the block inlays above and below the edited visual line. Only when the
 * inserted text is non-empty whitespace does it then ask the adapter to move the inline and
 * after-line-end inlays. This keeps those inlays beside the text they relate to. Inlay info is
 * looked up through the code-vision contributor's storage, keyed by renderer id.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost

internal class FrontendInlayDocumentWatcher(
  private val editor: Editor,
  private val frontendInlayModelAdapter: FrontendInlayModelAdapter
) : DocumentListener {

  fun attach(lifetime: Lifetime) {
    // The nested disposable ties removal of the listener to the lifetime ending.
    editor.document.addDocumentListener(this, lifetime.createNestedDisposable())
  }

  override fun documentChanged(event: DocumentEvent) {
    // Bulk updates are ignored completely: nothing is refreshed or moved for them.
    if (event.document.isInBulkUpdate) {
      return
    }

    // This is the visual line where the change starts; the true and false calls below cover the
    // block inlays above and below it.
    val position = editor.offsetToVisualPosition(event.offset)
    editor.inlayModel.getBlockElementsForVisualLine(position.line, true)
      .filter { it.renderer is FrontendInlayRenderer }
      .forEach { it.update() }
    editor.inlayModel.getBlockElementsForVisualLine(position.line, false)
      .filter { it.renderer is FrontendInlayRenderer }
      .forEach { it.update() }

    // We should keep inlays at start of new blank and non-empty fragment
    if (event.newFragment.length == 0 || !event.newFragment.isBlank()) {
      // Typing one space passes this check, while typing "a" or deleting text, which leaves an
      // empty new fragment, stops here.
      return
    }

    val oldOffset = event.offset
    // For example, inserting two spaces at offset 10 gives oldOffset 10 and newOffset 12.
    val newOffset = event.offset + event.newFragment.length

    // Move before-start-offset inlay
    val visualPositionBefore = editor.offsetToVisualPosition(oldOffset)
    // An inlay at the insertion point that is tied to the following text is pushed to newOffset,
    // past the whitespace.
    editor.inlayModel.getInlineElementAt(visualPositionBefore)?.let { inlay ->
      getInlayInfo(inlay)?.let { info ->
        if (!info.relatesToPrecedingText) frontendInlayModelAdapter.moveInlay(inlay, info, newOffset)
      }
    }

    // Move after-start-offset inlay
    val visualPositionAfter = EditorUtil.inlayAwareOffsetToVisualPosition(editor, newOffset)
    // An inlay found after the whitespace that relates to the preceding text is pulled back to
    // oldOffset.
    editor.inlayModel.getInlineElementAt(visualPositionAfter)?.let { inlay ->
      getInlayInfo(inlay)?.let { info ->
        if (info.relatesToPrecedingText) frontendInlayModelAdapter.moveInlay(inlay, info, oldOffset)
      }
    }

    // Move "after line end" inlays
    editor.inlayModel
      .getAfterLineEndElementsInRange(newOffset, newOffset, FrontendInlayRenderer::class.java)
      .forEach { inlay ->
        getInlayInfo(inlay)?.let { info -> frontendInlayModelAdapter.moveInlay(inlay, info, oldOffset) }
      }
  }

  /**
   * Returns null for an inlay that is not frontend-rendered, for an editor with no code-vision
   * contributor, or when no highlighter is stored under the renderer id.
   */
  private fun getInlayInfo(inlay: Inlay<out EditorCustomElementRenderer>): InlayInfo? {
    val renderer = inlay.renderer as? FrontendInlayRenderer ?: return null
    val markupContributor = FrontendMarkupHost.getInstance().findCodeVisionMarkupContributor(editor) ?: return null
    return (markupContributor.storage.getAll()[renderer.id] as RangeHighlighterEx?)?.inlayInfo
  }
}
