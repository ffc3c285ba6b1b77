// Stand-in for the host platform's file system change events.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(val requestor: Any?) {
  abstract val file: VirtualFile?
  abstract val path: String
}

/** A property of the file (name, writable...) changed from the old value to the new one. */
class VFilePropertyChangeEvent(
  requestor: Any?,
  override val file: VirtualFile,
  val propertyName: String,
  val oldValue: Any?,
  val newValue: Any?,
) : VFileEvent(requestor) {
  override val path: String get() = file.path

  override fun toString() = "VFilePropertyChangeEvent[$propertyName: $oldValue -> $newValue] for $path"
}
