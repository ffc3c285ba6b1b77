// Stand-in for the host platform's documents: the text of a file or of an editor, which tells its
// listeners about each change, and the range markers that follow the text as it changes.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
  val text: String
  val immutableCharSequence: CharSequence
  val charsSequence: CharSequence
  val textLength: Int
  val lineCount: Int
  val modificationStamp: Long
  val isWritable: Boolean

  /** True while a bulk of changes is made, listeners hearing of it at the end. */
  val isInBulkUpdate: Boolean

  fun getText(range: TextRange): String = text.substring(range.startOffset, range.endOffset)
  fun getLineNumber(offset: Int): Int
  fun getLineStartOffset(line: Int): Int
  fun getLineEndOffset(line: Int): Int

  fun insertString(offset: Int, s: CharSequence)
  fun deleteString(startOffset: Int, endOffset: Int)
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun setText(text: CharSequence)
  fun setReadOnly(isReadOnly: Boolean)

  fun addDocumentListener(listener: DocumentListener)
  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
  fun removeDocumentListener(listener: DocumentListener)

  fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker
}

interface RangeMarker : UserDataHolder, com.intellij.openapi.util.Segment {
  val document: Document
  override val startOffset: Int
  override val endOffset: Int
  val isValid: Boolean
  /** Whether text inserted right at its start (end) goes into the marker. */
  var isGreedyToLeft: Boolean
  var isGreedyToRight: Boolean
  val textRange: TextRange get() = TextRange(startOffset, endOffset)
  fun dispose()
}
