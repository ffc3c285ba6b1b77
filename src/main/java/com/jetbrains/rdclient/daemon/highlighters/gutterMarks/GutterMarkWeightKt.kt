/*
 * Computes integer gutter weights for frontend popup menu items from the platform's intention
 * ordering. Each menu item kind maps to an intention group, and that group's priority is added to
 * a base one greater than the weight of PriorityAction.Priority.TOP.
 */
@file:JvmName("GutterMarkWeightKt")

package com.jetbrains.rdclient.daemon.highlighters.gutterMarks

import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.DefaultIntentionsOrderProvider
import com.intellij.codeInsight.intention.impl.IntentionGroup
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind

fun getWeightBy(kind: RdPopupMenuItemKind): Int {
  val backendActionPriority = getPriorityWeight(PriorityAction.Priority.TOP) + 1
  return backendActionPriority + getFrontendIntentionGroup(kind).priority
}

/**
 * Intention maps to OTHER and Other to EMPTY_ACTION; because the when is an exhaustive expression
 * over the enum, a new kind won't compile until it is mapped here.
 */
private fun getFrontendIntentionGroup(kind: RdPopupMenuItemKind): IntentionGroup {
  return when (kind) {
    RdPopupMenuItemKind.ErrorFix -> IntentionGroup.ERROR
    RdPopupMenuItemKind.InspectionFix -> IntentionGroup.INSPECTION
    RdPopupMenuItemKind.Intention -> IntentionGroup.OTHER
    RdPopupMenuItemKind.Gutter -> IntentionGroup.GUTTER
    RdPopupMenuItemKind.Notification -> IntentionGroup.NOTIFICATION
    RdPopupMenuItemKind.Other -> IntentionGroup.EMPTY_ACTION
  }
}

/**
 * Delegates to the platform's default intention ordering, so these weights use the same scale as
 * intention priorities.
 */
fun getPriorityWeight(priority: PriorityAction.Priority): Int =
  DefaultIntentionsOrderProvider.getPriorityWeight(priority)
