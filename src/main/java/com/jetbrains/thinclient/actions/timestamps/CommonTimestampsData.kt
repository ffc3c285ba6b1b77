package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.CaretTimestampModel
import com.jetbrains.rd.ide.model.DocumentTimestampModel
import com.jetbrains.rd.ide.model.OffsetTimestampModel
import com.jetbrains.rd.ide.model.RangeMarkerTimestampModel
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rdclient.document.getDocumentSynchronizer

object CommonTimestampsData {

  /**
   * Properties of the returned [OffsetTimestampModel]:
   *  - affected document and its version — the given document *at the moment of the call*
   *  - affected offset — the given offset
   */
  fun createOffsetTimestamp(project: Project, offset: Int, document: Document): OffsetTimestampModel? {
    // Null whenever the document's synchronizer is not a patch-engine one; callers then get no
    // timestamp at all.
    val documentModel = createDocumentTimestampModel(project, document) ?: return null
    // The false flag is passed as the second constructor argument alongside the offset.
    return OffsetTimestampModel(offset, false, documentModel)
  }


  /**
   * Properties of the returned [RangeMarkerTimestampModel]:
   *  - affected document and its version — the given document *at the moment of the call*
   *  - affected range — the given one
   *  - allowInnerModifications — the given value
   */
  fun createRangeTimestamp(project: Project, start: Int, end: Int, allowInnerModifications: Boolean, document: Document): RangeMarkerTimestampModel? {
    // Same null rule as offsets: no patch-engine synchronizer means no range timestamp.
    val documentModel = createDocumentTimestampModel(project, document) ?: return null
    return RangeMarkerTimestampModel(RdTextRange(start, end), allowInnerModifications, documentModel)
  }

  /**
   * Properties of the returned [DocumentTimestampModel]:
   *  - affected document id — the given document
   *  - affected document version — version of *given document at the moment of the call*
   */
  private fun createDocumentTimestampModel(project: Project, document: Document): DocumentTimestampModel? {
    val documentSynchronizer = document.getDocumentSynchronizer(project)
    // Only a patch-engine synchronizer carries a document id and version, so any other kind yields
    // null.
    val patchEngineDocumentSynchronizer = documentSynchronizer as? PatchEngineDocumentSynchronizer ?: return null
    val documentId = patchEngineDocumentSynchronizer.documentId
    // Version is read now, so the model pins the document state at the time of this call, not at
    // later use.
    val version = patchEngineDocumentSynchronizer.version
    return DocumentTimestampModel(documentId, version)
  }


  /**
   * Properties of the returned [CaretTimestampModel]:
   *  - affected document and its version — document of the caret's editor *at the moment of the call*
   *  - affected caret offset — the given caret's offset
   *  - affected selection range — the given caret's selection range
   */
  fun createCaretTimestampModel(project: Project, caret: Caret): CaretTimestampModel? {
    // The caret's document is obtained under a read action
    val document = runReadActionBlocking { caret.editor.document }
    // If either part fails, the whole caret model is null rather than partially filled.
    val offsetTimeStamp = createOffsetTimestamp(project, caret.offset, document) ?: return null
    // Inner modifications are allowed so edits inside the selection do not invalidate it; an empty
    // selection gives a range with equal start and end.
    val selectionRangeTimestamp = createRangeTimestamp(project, caret.selectionStart, caret.selectionEnd, allowInnerModifications = true, document) ?: return null
    return CaretTimestampModel(selectionRangeTimestamp, offsetTimeStamp)
  }

}
