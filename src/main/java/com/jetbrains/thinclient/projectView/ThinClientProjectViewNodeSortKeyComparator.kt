package com.jetbrains.thinclient.projectView

import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import kotlin.comparisons.compareValues

/**
 * Any argument that is not a ThinClientProjectViewNode throws ClassCastException. compareValues
 * orders a null sortKey before any non-null one.
 */
class ThinClientProjectViewNodeSortKeyComparator: Comparator<Any> {
  override fun compare(a: Any, b: Any): Int {
    // these are supposed to be `ThinClientProjectViewNode`, comparator is only relevant to be used with the thin client pane
    // so this cast should be safe
    return compareValues((a as ThinClientProjectViewNode).sortKey, (b as ThinClientProjectViewNode).sortKey)
  }
}
