/*
 * Forwards write requests from the controller frontend process to userPermissionModel as RdFileId
 * lists, tracking each in-flight list so an identical request is not resent until its result
 * arrives.
 */
package com.jetbrains.thinclient.fs

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.codeWithMe.model.userPermissionModel
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.thinclient.frontendAppSession
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
internal class ThinClientWritingRequestManager: LifetimedService() {
    /**
     * Keys are whole id lists, so only an equal list in the same order counts as a duplicate.
     */
    private val pendingRequests = ConcurrentHashMap.newKeySet<List<RdFileId>>()

    fun requestWriting(files: List<VirtualFile>) {
        if (!FrontendProcessInfo.isController()) {
            return
        }

        // Files that are not IProtocolVirtualFile carry no id and are dropped.
        val fileIds = files.mapNotNull { (it as? IProtocolVirtualFile)?.fileId }
        if (fileIds.isEmpty()) {
            return
        }

        val added = pendingRequests.add(fileIds)
        if (!added) {
            return
        }

        frontendAppSession
            .protocol
            .userPermissionModel
            .requestWriting
            .start(serviceLifetime, fileIds).result.advise(serviceLifetime) {
                // Removing the list once the result arrives lets the same files be requested
                // again.
                pendingRequests.remove(fileIds)
            }
    }

    internal companion object {
        internal fun getInstance(): ThinClientWritingRequestManager = service()
    }
}
