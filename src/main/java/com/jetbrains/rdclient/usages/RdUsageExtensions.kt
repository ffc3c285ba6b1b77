/*
 * Extension helpers that read grouping, position and validity data from usage models and decide
 * which grouping rules are on. Group lookups keep only the caller's rule ids in their original
 * order, so a usage's parent groups are the ones before a given rule's group. A rule's enabled
 * state comes from a frontend toggle action's selection when there is one, and otherwise from the
 * rule's own enabled property.
 */
package com.jetbrains.rdclient.usages

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import com.intellij.usages.Usage
import com.intellij.usages.UsageView
import com.intellij.usages.UsageViewSettings
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.RdFindUsagesSession
import com.jetbrains.rd.ide.model.RdMergeableUsage
import com.jetbrains.rd.ide.model.RdUsage
import com.jetbrains.rd.ide.model.RdUsageBase
import com.jetbrains.rd.ide.model.RdUsageGroup
import com.jetbrains.rd.ide.model.RdUsageGroupingRule
import com.jetbrains.rd.ide.model.RdUsageList
import com.jetbrains.rd.ide.model.RdUsagePosition
import com.jetbrains.rd.ide.model.RdUsageTarget
import com.jetbrains.rd.util.reactive.IMutableViewableList
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rdclient.actions.base.BackendActionTrait

/**
 * Gives the nearest parent with text. With rules A, B, C and groups A, B (blank text), C, asking
 * for C gives parents A and B, drops B and returns A. The result is null when no parent is left.
 */
internal fun RdUsageBase.getParentGroup(rules: List<String>, groupingRuleId: String): RdUsageGroup? {
  return getParentGroups(rules, groupingRuleId).filter { g -> g.text.isNotBlank() }.lastOrNull()
}

// Filtered groups that come before the group of the given grouping rule
internal fun RdUsageBase.getParentGroups(rules: List<String>, groupingRuleId: String): List<RdUsageGroup> {
  // If no filtered group has that rule id, takeWhile keeps every filtered group.
  return getFilteredGroups(rules)
    .takeWhile { g -> g.groupingRuleId != groupingRuleId }
}

internal fun RdUsageBase.getFilteredGroups(rules: List<String>): List<RdUsageGroup> {
  return groups.filter { g -> g.groupingRuleId in rules }
}

internal fun RdUsageBase.getGroup(groupingRuleId: String): RdUsageGroup? {
  return groups.firstOrNull { it.groupingRuleId == groupingRuleId }
}

internal fun RdUsageBase.getGroupText(groupingRuleId: String): String? {
  return getGroup(groupingRuleId)?.text
}

internal val RdUsageBase.file
  get() = this.getGroupText("File")

internal val RdMergeableUsage.position: RdUsagePosition
  get() = this.position

internal fun RdMergeableUsage.getMergedOffset(models: List<RdMergeableUsage>): Int {
  // Takes the smallest start offset among this usage and the merged ones: 40 with 10 and 25 gives
  // 10. An empty list maps to Integer.MAX_VALUE, so this usage's own offset wins.
  return minOf(position.startOffset, models.minOfOrNull { o -> o.position.startOffset } ?: Integer.MAX_VALUE)
}

internal fun RdMergeableUsage.getMergedColumn(models: List<RdMergeableUsage>): Int {
  return minOf(position.column, models.minOfOrNull { o -> o.position.column } ?: Integer.MAX_VALUE)
}

internal fun RdUsageTarget.getIsValid(): Boolean {
  return isValid.hasTrueValue
}

internal val RdFindUsagesSession.usages: IMutableViewableList<List<RdUsageBase>>
  get() {
    return usages.items
  }

internal val RdFindUsagesSession.usageTargets: List<RdUsageTarget>
  get() {
    return targets.items
  }

internal val FindUsagesModel.rules: List<RdUsageGroupingRule>
  get() = groupingRules.valueOrNull?.items.orEmpty()

internal fun FindUsagesModel.getEnabledRules(usageViewSettings: UsageViewSettings): List<RdUsageGroupingRule> {
  return rules.filter { x ->
    x.groupingActionId?.let { id ->
      val action = ActionManager.getInstance().getAction(id)
      // Only frontend toggle actions are asked. If getAction finds nothing, or the action is not a
      // toggle or is a backend action, the rule's enabled flag decides.
      if (action is ToggleAction && action !is BackendActionTrait) {
        val event = AnActionEvent.createFromAnAction(action, null, "UsageView", SimpleDataContext.getSimpleContext(UsageView.USAGE_VIEW_SETTINGS_KEY, usageViewSettings))
        // The inverted flag flips the result, so a selected toggle on an inverted rule leaves the
        // rule off.
        action.isSelected(event) xor x.groupingActionInverted
      }
      else {
        x.enabled.hasTrueValue
      }
    } ?: x.enabled.hasTrueValue
  }
}

internal fun FindUsagesModel.setRuleEnabled(groupingRuleId: String, value: Boolean) {
  // Does nothing until the rule list has a value or when no rule has that id; only the first match
  // is set.
  val groups = groupingRules.valueOrNull?.items ?: return
  groups.firstOrNull { x -> x.id == groupingRuleId }?.enabled?.set(value)
}

/**
 * Mergeable models are matched first, so a model that fits both branches becomes a
 * FrontendMergeableUsage. Any other RdUsageBase throws IllegalArgumentException.
 */
internal fun createUsage(model: RdUsageBase, usages: RdUsageList, project: Project): Usage =
  when (model) {
    is RdMergeableUsage -> FrontendMergeableUsage(project, model, usages)
    is RdUsage -> FrontendUsage(project, model, usages)
    else -> throw IllegalArgumentException("model")
  }
