package com.jetbrains.thinclient.projectView

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode

/**
 * Get [ThinClientProjectViewNode] from the [DataContext].
 * Returns `null` unless exactly one such node is selected.
 */
fun DataContext.getThinClientNode(): ThinClientProjectViewNode? = getThinClientNodes().singleOrNull()

fun DataContext.getThinClientNodes(): List<ThinClientProjectViewNode> {
  // A missing selection yields an empty list rather than null; items of other types are dropped.
  val nodes = PlatformCoreDataKeys.SELECTED_ITEMS.getData(this) as Array<*>? ?: return listOf()
  return nodes.filterIsInstance<ThinClientProjectViewNode>()
}
