package com.jetbrains.rdclient.util.idea

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager

/**
 * The file type that the name of the document's file gives; null for a document without a file.
 * Only the name is used, since the content of a remote file may not be here.
 */
fun getFileTypeByName(document: Document): FileType? {
  // A document with no file behind it has no type here.
  val file = FileDocumentManager.getInstance().getFile(document) ?: return null
  // By name only: "a.kt" gives the type registered for that name, whatever the content is.
  return FileTypeManager.getInstance().getFileTypeByFileName(file.name)
}
