package com.jetbrains.rdclient.util.idea.ui

import com.intellij.codeInsight.codeVision.ui.model.richText.RichText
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

/**
 * The rich text of a lens: one part per part of the model, in its style and colour over the background.
 */
fun RichTextModel.toRichText(background: Color): RichText =
  RichText().also { richText -> parts.forEach { richText.append(it.text, it.toSimpleTextAttributes(background)) } }
