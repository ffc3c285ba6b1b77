// Stand-in for the remote-development platform's mapping between undo's things and their protocol
// ids: files and file editors to ids and back (each side says how), and the documents of a file
// editor with the ids of their files.
package com.jetbrains.rd.platform.undo

import com.intellij.openapi.command.impl.UndoDocumentUtil
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileEditorIdStrict
import com.jetbrains.rd.ide.model.RdFileId

/** A document of a file editor and the id of its file. */
data class DocRefWithFileId(val fileId: RdFileId, val docRef: DocumentReference)

abstract class RdCmdModelSupport(val idSeparator: String) {
  abstract fun RdFileId.fromModel(): VirtualFile?
  abstract fun VirtualFile.toModel(): RdFileId?
  abstract fun findFileEditorById(fileEditorId: RdFileEditorId): FileEditor?
  abstract fun fileEditorToId(fileEditor: FileEditor): RdFileEditorId?

  /** The documents of the editor whose files have ids. */
  fun getDocRefs(editor: FileEditor?): List<DocRefWithFileId> =
    UndoDocumentUtil.getDocRefs(editor).orEmpty().mapNotNull { ref ->
      FileDocumentManager.getInstance().getFile(ref.document)?.toModel()?.let { DocRefWithFileId(it, ref) }
    }

  fun toModel(editor: FileEditor?): RdFileEditorIdStrict = RdFileEditorIdStrict(editor?.let { fileEditorToId(it) })
}
