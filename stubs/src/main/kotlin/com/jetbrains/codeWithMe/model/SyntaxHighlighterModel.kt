// Stand-in for the protocol model of a syntax highlighter of the backend's lexer: one or more keys
// whose attributes lie on one another.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.HighlighterModel

class SyntaxHighlighterModel(
  val textAttributesKeys: List<TextAttributesKeyModel>,
  val isFromInjection: Boolean,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)
