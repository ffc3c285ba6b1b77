// Stand-in for the protocol models of console filters: the backend finds the highlights and
// hyperlinks in console text the frontend sends, and navigates a hyperlink the frontend follows.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

enum class FilterKind { Console, StackTrace }

data class ApplyFilterContext(val text: String, val kind: FilterKind)

/** A highlight at start..end (exclusive) of the text that was sent. */
abstract class FilterHighlighterModelBase(val textAttributesKey: String?, val start: Int, val end: Int)

class FilterHighlighterModel(textAttributesKey: String?, start: Int, end: Int) : FilterHighlighterModelBase(textAttributesKey, start, end)

class FilterHyperlinkModel(
  val includeInOccurenceNavigation: Boolean,
  textAttributesKey: String?,
  val id: Int,
  val properties: Map<String, String>,
  start: Int,
  end: Int,
) : FilterHighlighterModelBase(textAttributesKey, start, end) {
  override fun toString() = "FilterHyperlinkModel(id=$id, $start..$end)"
}

/** The text around a followed hyperlink, and the hyperlink within that text. */
data class FilterNavigationContext(val text: String, val kind: FilterKind, val hyperlink: FilterHyperlinkModel)

class FilterProviderModel {
  val applyFilter = RdCall<ApplyFilterContext, List<FilterHighlighterModelBase>>()
  val navigate = Signal<FilterNavigationContext>()

  /** The backend asks the frontend to show a console. */
  val showConsole = Signal<String>()
}

val Solution.filterProviderModel: FilterProviderModel get() = getOrCreateExtension(FilterProviderModel::class, ::FilterProviderModel)
