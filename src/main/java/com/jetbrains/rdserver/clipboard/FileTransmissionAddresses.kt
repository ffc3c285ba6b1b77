package com.jetbrains.rdserver.clipboard

import com.intellij.idea.AppMode
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The local files of this side that the other side of the split IDE has been allowed to fetch. */
val allowedFileTransmissions: MutableSet<Path> = ConcurrentHashMap.newKeySet()

/**
 * Allows the other side to fetch this local file and answers its address as seen from there.
 */
fun Path.allowFileTransmissionAndConvertToRemoteAddress(): RemoteFileAddress {
  // Absolute and normalised so that different spellings of one file give one set entry and one
  // address.
  val path = toAbsolutePath().normalize()
  allowedFileTransmissions.add(path)
  // The origin names this side, so the other side knows which side owns the file.
  return RemoteFileAddress(if (AppMode.isRemoteDevHost()) SplitIde.Host else SplitIde.Client, path.toString())
}

/**
 * The request under which the side that owns the file offers it: both sides derive the same id
 * from the address.
 */
fun RemoteFileAddress.toFileTransmissionRequest(): FileTransmissionRequest =
  FileTransmissionRequest(name, UUID.nameUUIDFromBytes("$origin:$path".toByteArray()))
