package com.jetbrains.rdclient.util.idea.ui

import com.intellij.ui.SimpleTextAttributes
import com.intellij.usages.TextChunk
import com.jetbrains.rd.ide.model.RichStringModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.platform.colors.toColor
import java.awt.Color

/**
 * The text chunks of a usage view row: one per part of the rich text, in the part's style and colour.
 */
fun RichTextModel.toTextChunks(): List<TextChunk> =
  parts.map { TextChunk(it.toSimpleTextAttributes().toTextAttributes(), it.text) }

/**
 * The list cell attributes of a rich text part: its style and colour, drawn over the background given
 * (none by default).
 */
fun RichStringModel.toSimpleTextAttributes(background: Color? = null): SimpleTextAttributes =
  SimpleTextAttributes(style, foreground?.toColor(), background)
