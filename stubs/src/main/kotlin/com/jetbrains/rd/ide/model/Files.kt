// Stand-in for the protocol models of file ids: how the backend names a file to the frontend.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.PolymorphicMarshaller

sealed class RdFileId {
  companion object : PolymorphicMarshaller<RdFileId>()
}

/** A file of the backend's file system, by its id there. */
data class RdFileIdNew(val backendId: Int, val id: Int, val managingFsCreationTimestamp: Long) : RdFileId()

/** A file by its protocol and path. */
data class RdFileIdOld(val protocol: String, val path: String) : RdFileId()

/** A file that lives only in the backend's memory. */
data class RdFileIdInMem(val id: Int) : RdFileId()
