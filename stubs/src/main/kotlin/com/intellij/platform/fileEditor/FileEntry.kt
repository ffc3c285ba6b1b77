// Stand-in for the host platform's saved editor entries: a file the editors had open when the
// IDE last closed, by its url; and the entries of a window's tabs as they are now.
package com.intellij.platform.fileEditor

import com.intellij.openapi.fileEditor.impl.EditorWindow

class FileEntry(val url: String, val protocol: String? = null, val currentInTab: Boolean = false)

/** An entry per tab of the window, in tab order; the selected tab's is the current one. */
fun createFileEntriesForWindow(window: EditorWindow): List<FileEntry> =
  window.allComposites.map { FileEntry(it.file.url, it.file.fileSystem.getProtocol(), currentInTab = it == window.selectedComposite) }
