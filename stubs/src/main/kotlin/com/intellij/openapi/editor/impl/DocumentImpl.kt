// Stand-in for the host platform's document implementation: a text buffer with line starts,
// a modification stamp, listeners and range markers that shift with each change.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

open class DocumentImpl @JvmOverloads constructor(text: CharSequence, val forUseInNonAWTThread: Boolean = false) :
  UserDataHolderBase(), DocumentEx {
  private val buffer = StringBuilder(text)
  private val listeners = CopyOnWriteArrayList<DocumentListener>()
  private val markers = CopyOnWriteArrayList<Marker>()
  private var readOnly = false

  private var stamp: Long = stamps.incrementAndGet()
  override val modificationStamp: Long get() = stamp

  /**
   * Always false in this stub, unlike the platform's document, which reports true while a bulk
   * update is running.
   */
  override val isInBulkUpdate: Boolean get() = false

  override val text: String get() = buffer.toString()
  override val immutableCharSequence: CharSequence get() = buffer.toString()
  override val charsSequence: CharSequence get() = buffer.toString()
  override val textLength: Int get() = buffer.length
  override val lineCount: Int get() = buffer.count { it == '\n' } + 1
  override val isWritable: Boolean get() = !readOnly

  override fun setReadOnly(isReadOnly: Boolean) {
    readOnly = isReadOnly
  }

  override fun getLineNumber(offset: Int): Int {
    require(offset in 0..buffer.length) { "Offset $offset is out of 0..${buffer.length}" }
    var line = 0
    for (i in 0 until offset) if (buffer[i] == '\n') line++
    return line
  }

  override fun getLineStartOffset(line: Int): Int {
    require(line in 0 until lineCount) { "Line $line is out of 0..<$lineCount" }
    var current = 0
    for (i in 0 until buffer.length) {
      if (current == line) return i
      if (buffer[i] == '\n') current++
    }
    return buffer.length
  }

  override fun getLineEndOffset(line: Int): Int {
    val start = getLineStartOffset(line)
    val end = buffer.indexOf("\n", start)
    return if (end < 0) buffer.length else end
  }

  override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

  override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

  override fun setText(text: CharSequence) = replaceString(0, buffer.length, text)

  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    require(startOffset in 0..endOffset && endOffset <= buffer.length) { "Range ($startOffset,$endOffset) is out of 0..${buffer.length}" }
    // This stub neither asserts write access nor rejects carriage returns in the new text, both of
    // which the platform's document checks, so the forUseInNonAWTThread flag changes nothing here.
    check(!readOnly) { "The document is read-only" }
    val event = DocumentEvent(this, startOffset, buffer.substring(startOffset, endOffset), s.toString(), stamp)
    listeners.forEach { it.beforeDocumentChange(event) }
    buffer.replace(startOffset, endOffset, s.toString())
    stamp = stamps.incrementAndGet()
    markers.forEach { it.changed(event) }
    listeners.forEach { it.documentChanged(event) }
    // The undo manager hears every document, as the host's undo does.
    com.intellij.openapi.command.impl.UndoManagerImpl.documentChanged(event)
  }

  override fun addDocumentListener(listener: DocumentListener) {
    listeners.add(listener)
  }

  override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  override fun removeDocumentListener(listener: DocumentListener) {
    listeners.remove(listener)
  }

  override fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker = Marker(startOffset, endOffset).also { markers.add(it) }

  override fun processRangeMarkersOverlappingWith(start: Int, end: Int, processor: (RangeMarker) -> Boolean): Boolean =
    markers.filter { it.isValid && it.startOffset <= end && it.endOffset >= start }.all(processor)

  override fun toString() = "DocumentImpl(length=${buffer.length})"

  /** A marker keeps its range over the text outside it; a change that covers it whole invalidates it. */
  private inner class Marker(override var startOffset: Int, override var endOffset: Int) : UserDataHolderBase(), RangeMarkerEx {
    override val id: Long = markerIds.incrementAndGet()
    override val document: Document get() = this@DocumentImpl
    override var isValid: Boolean = true
    override var isGreedyToLeft: Boolean = false
    override var isGreedyToRight: Boolean = false

    fun changed(event: DocumentEvent) {
      val changeEnd = event.offset + event.oldLength
      val shift = event.newLength - event.oldLength
      when {
        event.oldLength == 0 && event.offset == startOffset && isGreedyToLeft -> endOffset += shift
        event.oldLength == 0 && event.offset == endOffset && isGreedyToRight -> endOffset += shift
        changeEnd <= startOffset -> {
          startOffset += shift
          endOffset += shift
        }
        event.offset >= endOffset -> {}
        // A greedy marker whose text is replaced whole covers the new text.
        event.offset == startOffset && changeEnd == endOffset && isGreedyToLeft && isGreedyToRight -> endOffset = startOffset + event.newLength
        event.offset <= startOffset && changeEnd >= endOffset && event.oldLength > 0 -> dispose()
        else -> endOffset = maxOf(startOffset, endOffset + shift)
      }
    }

    override fun dispose() {
      isValid = false
      markers.remove(this)
    }

    override fun toString() = "RangeMarker($startOffset,$endOffset)"
  }

  companion object {
    private val stamps = AtomicLong()
    private val markerIds = AtomicLong()
  }
}

/** A range marker of the host's own kind; whether text typed at its end goes into it is kept here. */
abstract class RangeMarkerImpl : RangeMarker {
  var isStickingToRight: Boolean = false
}
