package com.jetbrains.rdclient.diagnostics

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.tracing.SyncEventsLogger
import com.jetbrains.rd.tracing.SyncEventsLogger.withCaretShift
import com.jetbrains.rd.tracing.SyncEventsLogger.withRebaseSessionType

/**
 * Watches the carets of the editors that one rebase session changes: the offset of each editor's
 * primary caret when the session first touches it is compared, at the end of the session, with
 * where the caret is then, and each caret the rebase moved is reported with the session's type.
 */
class CaretMovementTracker {
  /**
   * Insertion order is kept, so movements are reported in the order editors were first touched.
   */
  private val offsetsBefore = LinkedHashMap<Editor, Int>()

  /** Only the first call for an editor counts, so the offset is the one from before the rebase. */
  fun trackEditor(editor: Editor) {
    offsetsBefore.putIfAbsent(editor, editor.caretModel.offset)
  }

  fun reportAllMovements(conflictTracker: ConflictTracker) {
    for ((editor, before) in offsetsBefore) {
      // A disposed editor is skipped instead of having its caret read.
      if (editor.isDisposed) continue
      val shift = editor.caretModel.offset - before
      // A caret that ends where it started is not reported.
      if (shift == 0) continue
      SyncEventsLogger.CARET_MOVED_EVENT.log(editor.project) {
        withRebaseSessionType(conflictTracker.sessionType)
        withCaretShift(shift)
      }
    }
    // Cleared so the next session starts empty and no editor is held after reporting.
    offsetsBefore.clear()
  }
}
