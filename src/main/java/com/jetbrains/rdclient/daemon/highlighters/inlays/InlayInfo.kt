/*
 * Holds the frontend's view of one hint inlay: the highlighter model's id, styling, placement,
 * text, icon, priority and properties, paired with the editor inlays shown for it.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.Inlay
import com.intellij.util.SmartList
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.rd.ide.model.HintInlayHighlighterModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.InlayPlacement
import com.jetbrains.rd.ide.model.InlayProperties
import com.jetbrains.rd.ide.model.RichTextModel

data class InlayInfo internal constructor(
  val id: Long,
  val textAttributesKeyModel: TextAttributesKeyModel?,
  val relatesToPrecedingText: Boolean,
  val placement: InlayPlacement,
  val text: RichTextModel,
  val icon: IconModel?,
  val priority: Int,
  val inlayProperties: InlayProperties,
  val inlays: SmartList<Inlay<*>>,
) {
  /**
   * Builds the info from a HintInlayHighlighterModel, taking each value field by field. The inlays
   * list is passed in rather than derived, so the caller decides which editor inlays belong to
   * this id.
   */
  constructor(modelInlay: HintInlayHighlighterModel, inlays: SmartList<Inlay<*>>)
    : this(modelInlay.id,
           modelInlay.textAttributesKey,
           modelInlay.relatesToPrecedingText,
           modelInlay.placement,
           modelInlay.text,
           modelInlay.icon,
           modelInlay.priority,
           modelInlay.inlayProperties,
           inlays)
}
