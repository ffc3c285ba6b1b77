package com.jetbrains.rdclient.usages

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.usages.Usage
import com.intellij.usages.UsageGroup
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageViewSettings
import com.jetbrains.rd.ide.model.RdUsageGroupingRule

/**
 * A rule whose group text has levels separated by "\" (e.g. a namespace A\B\C): each level is a group
 * of its own, nested in the one before. The outer levels are stub groups of their text; the last one
 * is the rule's group, which navigates and has the icon.
 */
class FrontendSeparableUsageGroupingRule(
  project: Project,
  groupingRuleModel: RdUsageGroupingRule,
  usageViewSettings: UsageViewSettings
) : FrontendUsageGroupingRule(project, groupingRuleModel, usageViewSettings), DumbAware {
  override fun getParentGroupsFor(usage: Usage, targets: Array<UsageTarget>): List<UsageGroup> {
    // Only frontend usages carry group text; any other usage is not grouped by this rule.
    usage as? FrontendUsageBase ?: return emptyList()
    val text = usage.getGroupText(usageViewSettings, getFindUsagesHost(), groupingRuleModel.id, 0, Int.MAX_VALUE)
    // Null or empty text leaves the usage ungrouped by this rule.
    if (text.isNullOrEmpty()) return emptyList()
    // For example, "A\B\C" gives the levels A, B and C: stubs for A and B, and the rule's group
    // for level 2 of 3.
    val levels = text.split('\\')
    // Outer levels are trimmed, so "A \ B" names the same groups as "A\B".
    val outer = levels.dropLast(1).map { FrontendStubUsageGroup(it.trim()) }
    val last = FrontendUsageGroup(project, usageViewSettings, getFindUsagesHost(), usage, groupingRuleModel.id, levels.size - 1, levels.size,
                                  groupingRuleModel.isNavigateable, groupingRuleModel.priorityDependsOnUsages)
    return outer + last
  }
}
