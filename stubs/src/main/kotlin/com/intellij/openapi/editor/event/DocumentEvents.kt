// Stand-in for the host platform's document change events and their listeners.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import java.util.EventListener

/**
 * A concrete class built from its fields, unlike the platform's abstract DocumentEvent.
 */
class DocumentEvent(
  val document: Document,
  val offset: Int,
  val oldFragment: CharSequence,
  val newFragment: CharSequence,
  val oldTimeStamp: Long,
) {
  val oldLength: Int get() = oldFragment.length
  val newLength: Int get() = newFragment.length
  fun getNewRange(): TextRange = TextRange(offset, offset + newLength)
  override fun toString() = "DocumentEvent(offset=$offset, old='$oldFragment', new='$newFragment')"
}

interface DocumentListener : EventListener {
  fun beforeDocumentChange(event: DocumentEvent) {}
  fun documentChanged(event: DocumentEvent) {}
}
