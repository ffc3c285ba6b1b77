/*
 * Stands in for an editor synchronizer while no real editor exists for a text control. It accepts
 * caret changes and scrolling requests from the model, keeps only the latest of each, and advances
 * its own editor version for every caret state it receives. Calls that need a visible editor are
 * logged as errors and otherwise ignored. When a real synchronizer takes over, restoreTo replays
 * the saved caret change and scrolling request onto it and then gives it this synchronizer's
 * version.
 */
package com.jetbrains.rdclient.editors.deferred

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.editor.EditorVersionHolder
import com.jetbrains.rd.ide.editor.getInitialEditorVersion
import com.jetbrains.rd.ide.model.RdAbstractEditorVersion
import com.jetbrains.rd.ide.model.RdCaretModelChange
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdCaretStateSnapshotBase
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdOpenFileDescriptor
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime

internal class PostponedEditorSynchronizer(
    override val textControlLifetime: Lifetime,
    override val textControlId: TextControlId,
    override val editorModel: TextControlModel,
    val document: Document,
    override val session: ClientAppSession,
) : EditorSynchronizer {

    companion object {
        private val LOG: Logger = logger<PostponedEditorSynchronizer>()
        fun create(
            lifetime: Lifetime,
            textControlId: TextControlId,
            editorModel: TextControlModel,
            document: Document,
            session: ClientAppSession
        ) = PostponedEditorSynchronizer(lifetime, textControlId, editorModel, document, session)
    }

    /**
     * Only the latest scrolling request is kept, because each new one overwrites the last; null
     * until one arrives.
     */
    private var scrollingRequest: ScrollingInfo? = null

    /**
     * Starts from the initial version, and each caret state received moves it forward.
     */
    private val versionHolder = EditorVersionHolder(getInitialEditorVersion())

    /**
     * Holds the latest caret change from receiveSelection or softUpdate, and restoreTo replays it.
     */
    var lastCaretChange: RdCaretModelChange? = null
        private set

    override val version: RdEditorVersion get() = versionHolder.version

    /**
     * Any read throws, since no real editor stands behind this synchronizer.
     */
    override val editor: Editor get() = error("Should not be called")

    @Volatile
    private var isDisabled: Boolean = false

    /**
     * Must be called on the event dispatch thread and reports the isDisabled flag.
     */
    override fun isReceivingChange(): Boolean {
        ThreadingAssertions.assertEventDispatchThread()
        return isDisabled
    }

    override fun resetVersion(v: RdAbstractEditorVersion) {
        // Throws ClassCastException for any other kind of abstract version.
        v as RdEditorVersion
        LOG.trace("resetting version to $v")
        versionHolder.reset(v)
    }

    override fun setVisible(value: Boolean) {
        LOG.error("Calling setVisible on PostponedEditorSynchronizer is not supported")
    }

    override fun setFocused(value: Boolean) {
        LOG.error("Calling setFocused on PostponedEditorSynchronizer is not supported")
    }

    override fun setSelected(value: Boolean) {
        LOG.error("Calling setSelected on PostponedEditorSynchronizer is not supported")
    }

    /**
     * Records the change before checking its type, so an unknown type is stored and then fails
     * without a version bump.
     */
    override fun receiveSelection(change: RdCaretModelChange) {
        LOG.trace("Got receive selection patch: $change")
        lastCaretChange = change
        // Only state changes and state snapshots carry a caret state; any other change type
        // throws.
        val state: RdCaretState = when (change) {
            is RdCaretStateChange -> change.newState
            is RdCaretStateSnapshotBase -> change.state
            else -> error("Unexpected change type: ${change::class.simpleName}")
        }
        versionHolder.incrementVersion(state)
    }

    override fun receiveScrollingRequest(request: ScrollingInfo) {
        scrollingRequest = request
    }

    override fun receiveFocusRequestFromModel(descriptor: RdOpenFileDescriptor) {
        LOG.error("Calling receiveFocusRequestFromModel on PostponedEditorSynchronizer is not supported")
    }

    override fun openEditor(focus: Boolean, offset: RdOpenFileDescriptor) {
        LOG.error("Calling openEditor on PostponedEditorSynchronizer is not supported")
    }

    override fun visibleAreaChanged(e: VisibleAreaEvent) {
        // no need to do anything
    }

    /**
     * Does the same work as receiveSelection, but the item must also be a caret model change, or
     * the cast throws.
     */
    fun softUpdate(item: RdSelectionChangeBase, redo: Boolean) {
        lastCaretChange = item as RdCaretModelChange

        val newInfo: RdCaretState = when (item) {
            is RdCaretStateChange -> item.newState
            is RdCaretStateSnapshotBase -> item.state
            else -> error("Unexpected change type: ${item::class.simpleName}")
        }

        versionHolder.incrementVersion(newInfo)
    }

    /**
     * Replays the saved state onto the synchronizer that takes over, skipping anything that never
     * arrived.
     */
    fun restoreTo(synchronizer: EditorSynchronizer) {
        val lastCaretChange = lastCaretChange
        if (lastCaretChange != null) {
            synchronizer.receiveSelection(lastCaretChange)
        }
        val scrollingRequest = scrollingRequest
        if (scrollingRequest != null) {
            synchronizer.receiveScrollingRequest(scrollingRequest)
        }
        // Runs last so that the target ends up at this synchronizer's version, whatever the
        // replayed calls did to its own version.
        synchronizer.resetVersion(version)
    }
}
