/*
 * Drag payloads for the project view: either a name with tree item ids, or a transferable of local
 * files.
 */
package com.jetbrains.thinclient.projectView.dnd

import java.awt.datatransfer.Transferable

sealed interface ThinClientDndAttachedObject {
    data class ProjectViewItems(val name: String, val ids: List<Int>) : ThinClientDndAttachedObject
    data class LocalFiles(val filesTransferable: Transferable) : ThinClientDndAttachedObject
}
