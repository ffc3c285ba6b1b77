// Stand-in for the host platform's file extension points: id adapters that map the ids of saved
// editor entries to files and consumers of extra data that arrives for a file.
package com.intellij.openapi.vfs

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.platform.fileEditor.FileEntry
import kotlin.reflect.KType

/** Extension point "com.intellij.fileIdAdapter". */
interface FileIdAdapter {
  fun getFile(id: Int, fileEntry: FileEntry?): VirtualFile?
  fun getFileWithTimestamp(id: Int, fileEntry: FileEntry?, managingFsCreationTimestamp: Long): VirtualFile?
  fun getId(file: VirtualFile): Int?
  fun getManagingFsCreationTimestamp(file: VirtualFile): Long
  fun getProtocol(file: VirtualFile): String?
  fun getFile(protocol: String, path: String, fileEntry: FileEntry?): VirtualFile?
  fun shouldSaveEditorState(file: VirtualFile): Boolean

  companion object {
    private val EP_NAME = ExtensionPointName<FileIdAdapter>("com.intellij.fileIdAdapter")

    /** The adapter the descriptor registers, if any. */
    fun getInstance(): FileIdAdapter? = EP_NAME.extensionList.firstOrNull()
  }
}

/** Extension point "com.intellij.vfs.customDataConsumer": takes the extra data of its id for a file. */
interface VirtualFileCustomDataConsumer<TData : Any> {
  val id: String
  val dataType: KType

  suspend fun consumeValue(project: Project, virtualFile: VirtualFile, value: TData)

  @Suppress("UNCHECKED_CAST")
  suspend fun consumeValueAny(project: Project, virtualFile: VirtualFile, value: Any) = consumeValue(project, virtualFile, value as TData)

  companion object {
    val EP_NAME = ExtensionPointName<VirtualFileCustomDataConsumer<*>>("com.intellij.vfs.customDataConsumer")
  }
}
