/*
 * Holds the shared logger plus helpers that reduce a timestamp set or a patch to the RdPatchItemId
 * values it touches, which conflictWith then intersects.
 */
@file:JvmName("FrontendCallActionRequestKt")

package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdPatchItemId

internal val LOG = Logger.getInstance(FrontendCallActionRequest::class.java)

/**
 * Only EditorTimestampModel entries count, and each adds its editor id and the id of its document;
 * other models add nothing, so a set without editors yields an empty result.
 */
fun ActionTimestampSetModel.patchItemIds(): Set<RdPatchItemId> {
  val newResult = LinkedHashSet<RdPatchItemId>()
  models.forEach {
    if (it is EditorTimestampModel) {
      newResult += it.editorId
      newResult += it.editorId.documentId
    }
  }
  return newResult
}

fun RdPatch.patchItemIds(): Set<RdPatchItemId> {
  val newResult = LinkedHashSet<RdPatchItemId>()
  updatedItemVersions.forEach {
    if (it is RdPatchDocumentVersion) newResult += it.id
    if (it is RdPatchEditorVersion) newResult += it.id
  }
  return newResult
}
