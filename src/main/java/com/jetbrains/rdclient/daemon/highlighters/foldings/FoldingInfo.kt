/*
 * Holds the frontend's view of one folding taken from a FoldingHighlighterModel, together with the
 * editor fold regions created for it.
 */
package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.openapi.editor.FoldRegion
import com.intellij.util.SmartList
import com.jetbrains.rd.ide.model.FoldingHighlighterModel

/**
 * The primary constructor is internal, and ConsistentCopyVisibility gives the generated copy the
 * same visibility.
 */
@ConsistentCopyVisibility
data class FoldingInfo internal constructor(val attributeId: String,
                                            var placeholderText: String,
                                            var collapsedByDefault: Boolean,
                                            val groupId: Long?,
                                            val neverExpands: Boolean,
                                            val regions: SmartList<FoldRegion>) {
  /**
   * Copies the model's values and starts with an empty region list.
   */
  constructor(model: FoldingHighlighterModel) : this(
    model.properties.attributeId,
    model.placeholderText,
    model.collapsedByDefault,
    model.groupId,
    model.neverExpands,
    SmartList()
  )
}
