/*
 * Forwards the start and end of each change scope to the frontend undo spy, so undo tracking
 * brackets the changes made inside it. When no spy instance exists, both calls do nothing.
 */
package com.jetbrains.thinclient.undo

import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.command.impl.UndoSpy
import com.jetbrains.rd.ide.requests.ChangeAccSessionListener
import com.jetbrains.rd.ide.requests.ChangeScope

class FrontendChangeAccSessionListener : ChangeAccSessionListener {
    override fun changeScopePrologue(originator: ClientSession, changeScope: ChangeScope) {
        undoSpy()?.patchPrologue(changeScope)
    }

    override fun changeScopeEpilogue(originator: ClientSession, changeScope: ChangeScope) {
        undoSpy()?.patchEpilogue(changeScope)
    }

    /**
     * The nullable cast turns a missing spy into null. Any spy that is installed must be a
     * FrontendUndoSpy, or the cast throws.
     */
    private fun undoSpy() = (UndoSpy.getInstance() as FrontendUndoSpy?)
}
