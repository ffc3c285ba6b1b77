package com.jetbrains.rdclient.daemon

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.HighlighterElement
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.RdDaemonModel
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Puts the highlighters of one protocol markup model into the markup model of a document or an
 * editor, and tells its listeners what it adds, updates and removes.
 */
interface FrontendMarkupAdapter {
  val document: Document
  val daemonModel: RdDaemonModel

  /**
   * Only the highlighters this adapter made from backend models.
   */
  val allHighlighters: Array<RangeHighlighterEx>

  /**
   * The existing highlighter is updated in place for the new element.
   */
  fun updateHighlighter(highlighter: RangeHighlighterEx, newElement: HighlighterElement)

  /**
   * Null when the highlighter could not be added.
   */
  fun addHighlighter(element: HighlighterElement): RangeHighlighterEx?

  fun getHighlighters(offset: Int): List<RangeHighlighterEx>

  fun removeHighlighter(highlighter: RangeHighlighterEx)

  /**
   * Removes the whole list in a single call.
   */
  fun bulkRemoveHighlighters(highlighters: List<RangeHighlighterEx>)

  /**
   * The highlighters added; those that could not be added are left out.
   */
  fun bulkAddHighlighters(elements: List<HighlighterElement>): List<RangeHighlighterEx>

  /**
   * The listener stays registered only while the lifetime is alive.
   */
  fun addListener(lifetime: Lifetime, listener: FrontendMarkupAdapterListener)

  /**
   * This returns null when there is no extension under the key. The companion lookup in
   * IFrontendProtocolMarkupExtension throws instead.
   */
  fun <T : MarkupModelExtension> getExtension(key: Key<T>): T?
}
