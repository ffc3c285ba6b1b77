// Stand-in for the protocol models of goto popups: the frontend puts a popup model per goto kind into
// the solution's goto model, sets its input, and the backend answers with the items it found; the
// frontend tells which item the user chose.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal

/** The kind of a goto popup. */
abstract class GotoKey

/** A goto popup known by the id of its Search Everywhere contributor. */
data class GotoIdKey(val id: String) : GotoKey()

/** The text to search for, with the id of the request and whether to search in libraries too. */
data class GotoInputWithId(val id: Int, val text: String, val searchInLibraries: Boolean?)

/** An item found: its names, where it is (document and name range), its presentation and how well it matches. */
data class SearchItemData(
  val shortName: String,
  val displayText: RichTextModel,
  val fileId: RdDocumentId? = null,
  val nameRangeForCodePreview: RdTextRange? = null,
  val matchScore: Int = 0,
  val iconId: IconModel? = null,
  val glyphText: String? = null,
  val glyphIconId: IconModel? = null,
  val clrName: String? = null,
  val background: RdColor? = null,
)

/** The items found for a request's text and scope. */
class SearchItemsResult(val requestText: String, val requestScope: Boolean?, val items: List<SearchItemData>)

class SearchPopup(val key: GotoKey) {
  val input = OptProperty<GotoInputWithId>()
  val getItemsTask = Signal<SearchItemsResult>()
  val itemExecutedSignal = Signal<SearchItemData>()

  /** Starts a find usages session for the pattern (a Find tool window tab); answers the session's goto key. */
  val createUsageSessionWithPattern = RdCall<String?, Int>()
}

data class RgbColor(val red: Int, val green: Int, val blue: Int)
