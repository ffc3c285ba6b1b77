/*
 * Pending request for one file, whose hint is set once the backend delivers that file's composite.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.vfs.VirtualFile

internal class SyncEditorCompositeRequest(
  val file: VirtualFile,
) {
  var model : SyncPreloadedEditorCompositeHint? = null
}
