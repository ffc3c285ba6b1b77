// Stand-in for the protocol model of navigation from the frontend: links clicked in tooltips.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Signal

/**
 * Firing here reaches only subscribers in this process, since this is the local reactive Signal;
 * the protocol's bound model sends the value to the other side.
 */
class NavigationModel {
  val tooltipLinkClicked = Signal<TooltipLinkNavigationRequest>()
}

/** A link of a tooltip: its kind (the prefix) and what it names, in an editor. */
data class TooltipLinkNavigationRequest(val refPrefix: String, val refSuffix: String, val textControlId: TextControlId)

fun Solution.getNavigationModel(): NavigationModel = getOrCreateExtension(NavigationModel::class, ::NavigationModel)
