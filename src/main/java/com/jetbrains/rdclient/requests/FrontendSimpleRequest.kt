package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.model.RdPatch

/**
 * Designated for requests that haven't custom commit, undo and rollback logic
 */
abstract class FrontendSimpleRequest(
	private val isBatchingAllowed: Boolean = false
) : FrontendAsyncRequest() {

	override fun isBatchingAllowed(): Boolean = isBatchingAllowed
	/**
	 * Simple requests never report a conflict with an incoming patch.
	 */
	override fun conflictWith(other: RdPatch): Boolean = false

	/**
	 * Undo and redo are no-ops because these requests have no custom rollback logic.
	 */
	override fun undo(rebaseSession: FrontendRebaseSession) {}
	override fun redo(rebaseSession: FrontendRebaseSession) {}
}
