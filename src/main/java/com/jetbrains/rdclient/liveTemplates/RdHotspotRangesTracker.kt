/*
 * Keeps a hotspot range from the backend in sync with its mirror ranges after local edits.
 * processUpdate turns each range in an RdHotspotRangesUpdate into a greedy RangeMarker, checks it
 * against the sent text, and attaches a document listener for the current lifetime. The listener
 * ends tracking when an edit crosses the main range's boundary; while a recording is open it
 * queues the state, and recordingFinished copies the main text into the mirrors once the nesting
 * counter returns to zero. An inProgress flag, shared with State through a property reference,
 * stops the listener from reacting to those mirror writes.
 */
package com.jetbrains.rdclient.liveTemplates

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.TextRange
import com.intellij.util.application
import com.intellij.util.DocumentUtil
import com.jetbrains.rd.ide.model.RdHotspotRangeUpdate
import com.jetbrains.rd.ide.model.RdHotspotRangesUpdate
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import java.util.concurrent.CancellationException
import kotlin.reflect.KMutableProperty0
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class RdHotspotRangesTracker : LifetimedService() {

  /**
   * Each processUpdate call takes the next lifetime, which terminates the previous one, so at most
   * one set of markers and one listener is live at a time.
   */
  private val lifetimes = SequentialLifetimes(serviceLifetime)

  /**
   * Nesting depth of recordingStarted/recordingFinished calls; changes are queued only while it is
   * above zero.
   */
  private var recordingCounter: Int = 0
  private var stateToUpdate: State? = null
  private var inProgress: Boolean = false

  /**
   * Volatile so that isActiveForDocument sees writes made on another thread without extra locking.
   */
  @Volatile
  private var activeDocument: Document? = null

  fun isActiveForDocument(document: Document): Boolean {
    return activeDocument == document
  }

  fun recordingStarted() {
    recordingCounter++
  }

  fun recordingFinished() {
    recordingCounter--
    if (recordingCounter == 0) {
      val localStateToUpdate = stateToUpdate ?: return
      stateToUpdate = null
      // update returns false when the lifetime has ended or a marker is invalid, and tracking is
      // then dropped.
      if (!localStateToUpdate.update()) {
        reset()
      }
    }
  }

  fun reset() {
    activeDocument = null
    // Terminating the lifetime disposes every marker and removes the listener through its nested
    // disposable.
    lifetimes.terminateCurrent()
  }

  fun processUpdate(update: RdHotspotRangesUpdate, context: FrontendRdPatchHandlerContext) {
    // Cleared first, so the tracker does not report the old document as active while new markers
    // are built.
    activeDocument = null
    val lifetimeDef = lifetimes.next()
    try {
      // One range whose text does not match aborts the whole update; terminate disposes markers
      // already created.
      val mainRangeMarker = getRangeMarker(lifetimeDef.lifetime, update.activeRange, context) ?: run {
        lifetimeDef.terminate()
        return
      }

      val mirrorMarkers = mutableListOf<RangeMarker>()
      for (mirror in update.mirrors) {
        val mirrorMarker = getRangeMarker(lifetimeDef.lifetime, mirror, context) ?: run {
          lifetimeDef.terminate()
          return
        }
        mirrorMarkers.add(mirrorMarker)
      }
      activeDocument = mainRangeMarker.document
      subscribeOnDocumentChanges(lifetimeDef.lifetime, State(lifetimeDef.lifetime, mainRangeMarker, mirrorMarkers, this::inProgress))
    } catch (t: Throwable) {
      activeDocument = null
      lifetimeDef.terminate()
      // Cancellation is rethrown; any other error is logged and swallowed after cleanup.
      if (t is CancellationException) throw t
      Logger.getInstance(RdHotspotRangesTracker::class.java).error(t)
    }
  }

  private fun subscribeOnDocumentChanges(lifetime: Lifetime, state: State) {
    val mainRangeMarker = state.mainMarker
    mainRangeMarker.document.addDocumentListener(object : DocumentListener {
      override fun beforeDocumentChange(event: DocumentEvent) {
        if (inProgress || event.document != mainRangeMarker.document) return

        // Runs before the edit, using the old length: with a main range of 10..15, an edit over
        // 12..20 crosses the boundary and resets, 11..13 stays inside and continues, and 5..20
        // contains neither end inside, so it also continues.
        if (state.shouldTerminate(event.offset, event.offset + event.oldLength)) {
          reset()
        }
      }

      override fun documentChanged(event: DocumentEvent) {
        if (inProgress || event.document != mainRangeMarker.document) return
        // Outside a recording the change is ignored and no copy happens.
        setStateToUpdate(state)
      }
    }, lifetime.createNestedDisposable())
  }

  private fun setStateToUpdate(state: State) {
    if (recordingCounter > 0) {
      stateToUpdate = state
    }
  }

  private fun getRangeMarker(lifetime: Lifetime, range: RdHotspotRangeUpdate, context: FrontendRdPatchHandlerContext): RangeMarker? {
    val synchronizer = FrontendDocumentHost.getInstance(context.session).getSynchronizer(range.documentId) ?: return null
    val rangeToInsert = TextRange(range.startOffset, range.endOffset)
    // Offsets are used as sent when versions match; otherwise they are shifted from the update's
    // version, falling back to the unshifted range if shifting yields null.
    val shiftedRange = if (synchronizer.version == range.documentVersion) {
      rangeToInsert
    } else {
      val shifter = synchronizer.createRangeShifter()
      shifter.shiftRange(range.documentVersion, rangeToInsert, false, true, true) ?: rangeToInsert
    }
    val actualText = synchronizer.document.getText(shiftedRange)
    // A text mismatch means the range no longer points at the expected content, so null makes the
    // caller abort.
    if (actualText != range.text) return null
    val marker = synchronizer.document.createRangeMarker(shiftedRange.startOffset, shiftedRange.endOffset)
    // Greedy on both sides so typing at either edge grows the marker.
    marker.isGreedyToLeft = true
    marker.isGreedyToRight = true
    lifetime.onTermination {
      marker.dispose()
    }
    return marker
  }

  private data class State(
    val lifetime: Lifetime,
    val mainMarker: RangeMarker,
    val mirrors: List<RangeMarker>,
    val inProgress: KMutableProperty0<Boolean>
  ) {
    // A change that crosses the boundary of the main range ends the tracking
    fun shouldTerminate(startOffset: Int, endOffset: Int): Boolean {
      if (!mainMarker.isValid) return true
      val mainRange = mainMarker.textRange
      return (mainRange.containsOffset(startOffset) && !mainRange.containsOffset(endOffset))
             || mainRange.containsOffset(endOffset) && !mainRange.containsOffset(startOffset)
    }

    fun update(): Boolean {
      if (!lifetime.isAlive || !mainMarker.isValid || mirrors.any { it.isValid.not() }) return false
      // A nested call during a copy returns true without copying again.
      if (inProgress.get()) return true
      inProgress.set(true)
      try {
        // Runs undo-transparently, so the mirror writes are not recorded as separate undoable
        // steps.
        CommandProcessor.getInstance().runUndoTransparentAction {
          DocumentUtil.executeInBulk(mainMarker.document) {
            application.runWriteAction {
              val mainText = mainMarker.document.getText(mainMarker.textRange)
              for (mirrorMarker in mirrors) {
                mirrorMarker.document.replaceString(mirrorMarker.startOffset, mirrorMarker.endOffset, mainText)
              }
            }
          }
        }
      } finally {
        // Cleared in finally so a failed write does not leave the listener muted.
        inProgress.set(false)
      }
      return true
    }
  }

  companion object {
    fun getInstance() = service<RdHotspotRangesTracker>()
  }
}
