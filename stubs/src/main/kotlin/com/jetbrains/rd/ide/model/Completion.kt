// Stand-in for the protocol models of completion: per text control, the lookup the backend offers
// (its items, how they are shown, their previews, the summary popup beside an item).
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property

data class CompletionPresentationModel(val text: String, val typeText: String? = null)

/** An item of a completion session of the backend: its id, its rank, how it is shown. */
data class CompletionItem(
  val id: Int,
  val priority: Long,
  val presentation: CompletionPresentationModel?,
  val shouldStopLookupInsertion: Boolean? = null,
  val mayHaveCustomPreview: Boolean? = null,
)

/** The summary the backend gives of a lookup item. */
class LookupSummaryInfo

/** The summary popup the backend opens beside the lookup's item: its entries, the first expanded. */
data class LookupSummaryInfoWithTexts(val entries: List<LookupSummaryInfoText>)

/** An entry of the summary popup: its title (HTML) and, shown when it is expanded, its text. */
data class LookupSummaryInfoText(val title: String, val text: String)

/** The text control's lookup: the backend's custom lookup while it offers one. */
class LookupModel {
  val customLookup = Property<CustomLookupModel?>(null)
}

val TextControlModel.lookupModel: LookupModel get() = getOrCreateExtension(LookupModel::class, ::LookupModel)

/** A lookup of the backend's items; the frontend asks it for an item's preview by the item's id. */
class CustomLookupModel(val items: List<CompletionItem>, val suppressJavadoc: Boolean) {
  val previewItem = RdCall<Int, RdIntentionPreviewInfo?>()
  val summaryInfoPopup = Property<LookupSummaryInfoWithTexts?>(null)
}
