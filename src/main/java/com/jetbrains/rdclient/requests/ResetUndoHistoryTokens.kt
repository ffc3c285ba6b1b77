package com.jetbrains.rdclient.requests

import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.intellij.openapi.editor.Editor

/** Marks the undo history of the editor's document before a speculative change. */
fun createResetUndoHistoryToken(editor: Editor): ResetUndoHistoryToken = ResetUndoHistoryToken(editor.document)
