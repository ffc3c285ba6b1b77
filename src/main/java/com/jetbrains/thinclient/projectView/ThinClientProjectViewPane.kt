package com.jetbrains.thinclient.projectView

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger

private val LOG = Logger.getInstance(ThinClientProjectViewPane::class.java)

/**
 * Only nodes that can navigate to source count, and nodes without an id are dropped.
 */
private fun getNavigatableIDs(e: AnActionEvent): List<Int> =
  getThinClientNodes(e.dataContext).filter { it.canNavigateToSource() }.mapNotNull { it.id }
