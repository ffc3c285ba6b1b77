package com.jetbrains.rdclient.daemon

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.thinclient.TestClient
import standin.ConsoleMarkup

/** Runs a console command of highlighting (backend highlight, fold, gutter, remove), as the user types it. */
fun TestClient.markupConsole(line: String): String? = ConsoleMarkup(backend).command(line)

/** The highlighters of the editor's document in its project, by range (on the UI thread). */
fun documentHighlighters(editor: Editor): List<RangeHighlighter> =
  DocumentMarkupModel.forDocument(editor.document, editor.project, false)?.allHighlighters.orEmpty().sortedBy { it.startOffset }

/** The same, from a test's thread. */
fun TestClient.documentHighlighters(editor: Editor): List<RangeHighlighter> = onEdt { com.jetbrains.rdclient.daemon.documentHighlighters(editor) }

/**
 * Renders the range as "start..end", e.g. "0..5" for a highlighter over the first five characters,
 * so tests can compare ranges as plain strings.
 */
fun RangeHighlighter.range(): String = "$startOffset..$endOffset"
