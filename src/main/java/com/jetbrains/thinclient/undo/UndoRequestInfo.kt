/*
 * Bundles file ids, undo and redo stack sizes and a patch for an undo request, rejecting at
 * construction any mismatch in list lengths.
 */
package com.jetbrains.thinclient.undo

import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdPatch

data class UndoRequestInfo(
    val fileIds: List<RdFileId>,
    val undoStackSizes: List<Int>,
    val redoStackSizes: List<Int>,
    val patch: RdPatch
) {
    init {
        val isGlobalExists = undoStackSizes.isNotEmpty()
        val undoRedoMatch = undoStackSizes.size == redoStackSizes.size
        // Each size list needs one entry more than fileIds, e.g. two ids need three sizes.
        val fileIdMatch = undoStackSizes.size == fileIds.size + 1

        require(isGlobalExists && undoRedoMatch && fileIdMatch) {
            """
            length mismatch detected
              fileIds: $fileIds
              undoStackSizes: $undoStackSizes
              redoStackSizes: $redoStackSizes
            """.trimIndent()
        }
    }
}
