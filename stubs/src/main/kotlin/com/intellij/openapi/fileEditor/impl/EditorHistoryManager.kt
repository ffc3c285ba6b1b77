// Stand-in for the host platform's editor history: the kinds of files it keeps.
package com.intellij.openapi.fileEditor.impl

object EditorHistoryManager {
  /** A file of a non-local file system that the history still keeps. */
  interface IncludeInEditorHistoryFile
}
