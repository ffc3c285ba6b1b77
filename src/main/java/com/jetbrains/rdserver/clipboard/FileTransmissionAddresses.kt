package com.jetbrains.rdserver.clipboard

import com.intellij.idea.AppMode
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** The local files of this side that the other side of the split IDE has been allowed to fetch. */
val allowedFileTransmissions: MutableSet<Path> = ConcurrentHashMap.newKeySet()

/**
 * Allows the other side to fetch this local file and answers its address as seen from there.
 */
fun Path.allowFileTransmissionAndConvertToRemoteAddress(): RemoteFileAddress {
  val path = toAbsolutePath().normalize()
  allowedFileTransmissions.add(path)
  return RemoteFileAddress(if (AppMode.isRemoteDevHost()) SplitIde.Host else SplitIde.Client, path.toString())
}
