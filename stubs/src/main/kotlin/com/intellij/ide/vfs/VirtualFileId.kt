// Stand-in for the host platform's RPC ids of virtual files: a file goes over RPC in its serialized
// form and comes back through the RPC serializers of virtual files.
package com.intellij.ide.vfs

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.vfs.VirtualFile
import fleet.openmap.SerializedValue

class VirtualFileId(val serializedValue: SerializedValue?) {
  override fun equals(other: Any?) = other is VirtualFileId && other.serializedValue == serializedValue
  override fun hashCode() = serializedValue.hashCode()
  override fun toString() = "VirtualFileId($serializedValue)"
}

fun VirtualFile.rpcId(): VirtualFileId = VirtualFileId(CustomTypeRpcSerializer.serializeToRpc(VirtualFile::class, this))

fun VirtualFileId.virtualFile(): VirtualFile? = serializedValue?.let { CustomTypeRpcSerializer.deserializeFromRpc(VirtualFile::class, it) }

@JvmName("virtualFileOf")
fun virtualFile(id: VirtualFileId): VirtualFile? = id.virtualFile()
