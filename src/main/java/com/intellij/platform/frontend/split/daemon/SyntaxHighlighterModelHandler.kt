/*
 * Turns protocol SyntaxHighlighterModel entries into range highlighter colors, and checks or
 * shifts existing ones. A model with one key sets that key on the highlighter and leaves color
 * lookup to the editor. With any other count, layered attributes are resolved once against the
 * global scheme and forced on the highlighter, and SyntaxHighlighterColorsUpdater later rebuilds
 * them on a scheme change.
 */
package com.intellij.platform.frontend.split.daemon

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.util.LayeredTextAttributes
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.codeWithMe.model.SyntaxHighlighterModel
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

class SyntaxHighlighterModelHandler : IProtocolHighlighterModelHandler {
  companion object {
    /**
     * Shared by every handler instance and keyed by list equality of the key models, so a repeated
     * key combination reuses one resolved array.
     */
    private val modelsToKeysMap = HashMap<List<TextAttributesKeyModel>, Array<TextAttributesKey>>()
  }

  override fun accept(model: HighlighterModel): Boolean {
    return model is SyntaxHighlighterModel
  }

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    model as SyntaxHighlighterModel
    highlighter as RangeHighlighterEx

    val colorsHost = TextAttributesRegistrationHost.getInstance()

    // An empty key list also takes the layered branch, which produces attributes with no keys.
    if (model.textAttributesKeys.size == 1) {
      val key = colorsHost.getTextAttributesKey(model.textAttributesKeys[0])
      highlighter.setTextAttributesKey(key)
    }
    else {
      val keys = modelsToKeysMap.getOrPut(model.textAttributesKeys) {
        return@getOrPut model.textAttributesKeys.map { colorsHost.getTextAttributesKey(it) }.toTypedArray()
      }

      val scheme = EditorColorsManager.getInstance().globalScheme
      highlighter.setTextAttributes(LayeredTextAttributes.create(scheme, keys))
    }
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    model as SyntaxHighlighterModel
    highlighter as RangeHighlighterEx

    if (!HighlighterModelAgnosticComparator.compare(model, highlighter)) {
      return false
    }

    val attr = highlighter.forcedTextAttributes

    // Null forced attributes mean a key-based highlighter. Layered ones match on key count only,
    // so a three-key model matches any three-key layered highlighter.
    return (attr == null && model.textAttributesKeys.size == 1) ||
           (attr is LayeredTextAttributes &&
            attr.keys.size == model.textAttributesKeys.size)
  }

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): SyntaxHighlighterModel {
    model as SyntaxHighlighterModel
    // Copies every field unchanged and passes the new offsets as the last two arguments.
    return SyntaxHighlighterModel(model.textAttributesKeys, model.isFromInjection, model.layer, model.isExactRange, model.documentVersion,
                                  model.isGreedyToLeft, model.isGreedyToRight, model.isThinErrorStripeMark, model.textToHighlight,
                                  model.textAttributesKey, model.id, model.properties, startOffset, endOffset)
  }
}
