/*
 * Hands write-access requests for non-writable files to ThinClientWritingRequestManager and
 * returns exactly those files, so files that are already writable are granted at once.
 */
package com.jetbrains.thinclient.fs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.WritingAccessProvider

/**
 * Writing access provider that supports write access request for non-writable files
 */
internal class ThinClientRequestWriteAccessProvider : WritingAccessProvider() {

    override fun requestWriting(files: Collection<VirtualFile>): Collection<VirtualFile> {
        val unwritableFiles = files.filter { !it.isWritable }

        if (unwritableFiles.isNotEmpty()) {
            ThinClientWritingRequestManager.getInstance().requestWriting(unwritableFiles)
        }

        // The unwritable files are still reported, since the manager only starts its request here.
        return unwritableFiles
    }
}
