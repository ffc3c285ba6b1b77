/*
 * Pairs a file entry to reopen with the editor composite it came from.
 */
package com.jetbrains.thinclient.fileEditors

import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.platform.fileEditor.FileEntry

internal class ReopenFileEntry(val fileEntry: FileEntry, val oldComposite: EditorComposite)
