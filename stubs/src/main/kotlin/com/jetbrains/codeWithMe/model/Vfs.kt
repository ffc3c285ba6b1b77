// Stand-in for the protocol models of the remote file system: the backend answers the frontend's
// look-ups of files and their contents, and sends the new properties of the files the frontend
// syncs; extra data of files and projects comes as serialized payloads.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.IconModel

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.util.reactive.Signal

data class RdFileType(val name: String, val isBinary: Boolean)

class RdFileProperties(
  val name: String,
  val path: String,
  val protocol: String,
  val isWritable: Boolean,
  val isValid: Boolean,
  val length: Long,
  val modificationStamp: Long,
  val fileType: RdFileType?,
  val isSplitForbidden: Boolean,
  /** The file's bytes when they were asked for, else null. */
  val content: ByteArray?,
) {
  override fun toString() = "RdFileProperties(path=$path, writable=$isWritable, valid=$isValid, length=$length, stamp=$modificationStamp)"
}

data class RdFileSnapshot(val id: RdFileId, val properties: RdFileProperties)

data class RdFindFileParams(
  val fileId: RdFileId?,
  val path: String?,
  val requestContent: Boolean,
  val forceVfsRefresh: Boolean = false,
)

/** Which file's icon, in which project (if any), with which icon flags. */
data class RdFileIconParams(val projectId: com.jetbrains.rd.ide.model.RdProjectId?, val fileId: RdFileId, val flags: Int)

class VfsModel(override val protocol: IProtocol?) : IRdDynamic {
  /** Finds a file by id or path; null when the backend has no such file. */
  val findFile = RdCall<RdFindFileParams, RdFileSnapshot?>()

  /** The bytes of the file. */
  val getContent = RdCall<RdFileId, ByteArray>()

  /** The icon the backend shows for the file, for the flags given; null when it has none. */
  val getFileIcon = RdCall<RdFileIconParams, IconModel?>()

  /** The new properties of a file the frontend syncs. */
  val updates = Signal<RdFileSnapshot>()

  /** The frontend starts syncing the file: the backend sends its updates from now on. */
  val startSyncing = Signal<RdFileId>()

  /** The frontend no longer needs updates of these files. */
  val stopSyncing = Signal<List<RdFileId>>()
}

val IProtocol.vfsModel: VfsModel get() = getOrCreateExtension(VfsModel::class) { VfsModel(this) }

data class VirtualFileExtraDataHolder(val fileId: RdFileId, val extensionId: String, val payload: String)

/** Extra data of files (a solution's extension). */
class VirtualFilesExtrasModel {
  val sendExtraData = Signal<VirtualFileExtraDataHolder>()
}

data class ProjectExtraDataHolder(val extensionId: String, val payload: String)

/** Extra data of the project (a solution's extension). */
class ProjectExtrasModel {
  val sendExtraData = Signal<ProjectExtraDataHolder>()
}
