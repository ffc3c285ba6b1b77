package com.jetbrains.rdclient.requests

import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project

/** Marks the undo history of the editor's document before a speculative change. */
fun createResetUndoHistoryToken(editor: Editor): ResetUndoHistoryToken = ResetUndoHistoryToken(editor.document)

/** Marks the undo history of the file editor's document, when it is a text editor, before an undo or redo. */
fun createResetUndoHistoryToken(project: Project?, editor: FileEditor): ResetUndoHistoryToken? =
  (editor as? TextEditor)?.editor?.let(::createResetUndoHistoryToken)
