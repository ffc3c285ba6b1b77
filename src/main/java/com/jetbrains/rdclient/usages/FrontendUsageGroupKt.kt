@file:JvmName("FrontendUsageGroupKt")

package com.jetbrains.rdclient.usages

import com.intellij.usages.UsageViewSettings
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.RdUsageBase
import kotlin.math.min

/**
 * Tries to find the relative segment of the group given its formatted 'text' field.
 * The text of the parent group (by the enabled grouping rules) is stripped from the group text,
 * e.g. the group A\B\C with the parent group A\B gives C.
 * The result is then cut to the levels from startLevel until endLevel.
 */
fun FrontendUsageBase.getGroupText(usageViewSettings: UsageViewSettings, findUsagesModel: FindUsagesModel, groupingRuleId: String, startLevel: Int, endLevel: Int): String? {
  return getRelativeGroupText(this.model, usageViewSettings, findUsagesModel, groupingRuleId, startLevel, endLevel)
}

/**
 * With parent "A\B" and group "A\B\C" the result is "C". Without a parent group, parentText is
 * empty and only a leading "\" is stripped.
 */
private fun getRelativeGroupText(rdUsageBase: RdUsageBase, usageViewSettings: UsageViewSettings, findUsagesModel: FindUsagesModel, groupingRuleId: String, startLevel: Int, endLevel: Int): String? {
  val ids = findUsagesModel.getEnabledRules(usageViewSettings).map { it.id }
  val parentText = rdUsageBase.getParentGroup(ids, groupingRuleId)?.text ?: ""
  val group = rdUsageBase.getGroup(groupingRuleId)
  val text = when {
    group?.text == null -> group?.text
    group.text.startsWith(parentText + "\\") -> group.text.substring(parentText.length + 1).trim()
    // Also handles a space before the separator: " \" is two characters, so parentText.length + 2
    // are skipped.
    group.text.startsWith(parentText + " \\") -> group.text.substring(parentText.length + 2).trim()
    else -> group.text
  }
  // Levels are split on "\". For "C\D\E", startLevel 1 and endLevel 2 give "D". A startLevel past
  // the last level gives null.
  return text?.split('\\')?.let {
    if (startLevel >= it.size) null
    else it.subList(startLevel, min(it.size, endLevel)).joinToString(separator = "\\")
  }
}

fun FrontendUsageBase.getUsageGroupPriority(groupingRuleId: String): Int? {
  return this.model.getGroup(groupingRuleId)?.priority
}
