/*
 * Converts virtual files to and from RPC values by their RdFileId. Only ThinClientVirtualFile
 * instances can be sent, and any other file serializes to null. An incoming id is resolved through
 * ThinClientVirtualFileManager.
 */
package com.jetbrains.thinclient.fs

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.vfs.VirtualFile
import fleet.openmap.SerializedValue

internal class FrontendVirtualFileRpcSerializer : CustomTypeRpcSerializer<VirtualFile>(VirtualFile::class) {

  override fun serialize(file: VirtualFile): SerializedValue? {
    val fileId = (file as? ThinClientVirtualFile)?.fileId ?: return null
    return SerializedValue.fromDeserializedValue(fileId, FrontendRdFileIdSerializer)
  }

  override fun deserialize(value: SerializedValue): VirtualFile? {
    val fileId = value.get(FrontendRdFileIdSerializer)
    return ThinClientVirtualFileManager.getInstance().getVirtualFile(fileId)
  }
}
