// Stand-in for the host platform's undo-history mark: taken on a document before a speculative
// change, so that the undo history can later be put back to that point.
package com.intellij.openapi.command.impl

import com.intellij.openapi.editor.Document

class ResetUndoHistoryToken(val document: Document)
