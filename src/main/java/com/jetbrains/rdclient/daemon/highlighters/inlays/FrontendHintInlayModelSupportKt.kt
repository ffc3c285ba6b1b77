/*
 * Holds the state shared by the inlay classes and small conversions of protocol models. Two
 * user-data properties are attached to each RangeHighlighter. One is inlayInfo, which the handler
 * rewrites on every initialize. The other is inlayUpdateRequest, which is set only when an
 * existing inlay sits at an offset other than the model's start.
 */
@file:JvmName("FrontendHintInlayModelSupportKt")

package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.BlockInlayIndentStrategy
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.HintInlayHighlighterModel
import com.jetbrains.rd.platform.util.userData

/**
 * Null until the handler's initialize stores one; the document watcher reads it back through the
 * code-vision storage.
 */
var RangeHighlighter.inlayInfo: InlayInfo? by userData()

/**
 * Model the inlay of this range highlighter is requested to be updated to.
 */
var RangeHighlighter.inlayUpdateRequest: HintInlayHighlighterModel? by userData()

/**
 * Maps constant by constant; the when expression must be exhaustive, so a new protocol constant
 * stops compilation here.
 */
fun com.jetbrains.rd.ide.model.BlockInlayIndentStrategy.fromModel(): BlockInlayIndentStrategy =
  when (this) {
    com.jetbrains.rd.ide.model.BlockInlayIndentStrategy.INDENT_SPECIFIED_CHARACTERS_NUMBER -> BlockInlayIndentStrategy.INDENT_SPECIFIED_CHARACTERS_NUMBER
    com.jetbrains.rd.ide.model.BlockInlayIndentStrategy.ATTACH_TO_FIRST_NON_BLANK_CHARACTER -> BlockInlayIndentStrategy.ATTACH_TO_FIRST_NON_BLANK_CHARACTER
  }

/**
 * Copies every field unchanged except the range, which becomes startOffset to endOffset. The
 * arguments are positional, so their order must match the model constructor.
 */
fun HintInlayHighlighterModel.move(startOffset: Int, endOffset: Int): HintInlayHighlighterModel =
  HintInlayHighlighterModel(placement, relatesToPrecedingText, priority, text, icon, inlayProperties, layer, isExactRange, documentVersion,
                            isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                            textAttributesKey, id, properties, startOffset, endOffset)
