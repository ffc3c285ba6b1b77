/*
 * Adapts one grouping rule model from the protocol to the usage view's grouping rule API. Each
 * FrontendUsageBase with non-empty group text for this rule id gets a FrontendUsageGroup covering
 * all levels, from 0 to Int.MAX_VALUE. Other usages, and usages whose text is empty, get no parent
 * group. The remaining overrides pass the model's rank, id, icon, title and grouping-action
 * settings through to the usage view.
 */
package com.jetbrains.rdclient.usages

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.usages.Usage
import com.intellij.usages.UsageGroup
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageViewSettings
import com.intellij.usages.rules.SingleParentUsageGroupingRule
import com.intellij.usages.rules.UsageGroupingRuleEx
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.RdUsageGroupingRule
import com.jetbrains.rd.ide.model.findUsagesHost
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import javax.swing.Icon

open class FrontendUsageGroupingRule(
    val project: Project,
    val groupingRuleModel: RdUsageGroupingRule,
    val usageViewSettings: UsageViewSettings
  ) : SingleParentUsageGroupingRule(), DumbAware, UsageGroupingRuleEx {
  protected override fun getParentGroupFor(usage: Usage, targets: Array<UsageTarget>): UsageGroup? {
    // Usages that are not frontend usages are never grouped by this rule.
    usage as? FrontendUsageBase ?: return null
    if (usage.isMatched()) {
      // The group recomputes the same full text in its constructor that isMatched just checked.
      return FrontendUsageGroup(project, usageViewSettings, getFindUsagesHost(), usage, groupingRuleModel.id, 0, Int.MAX_VALUE, groupingRuleModel.isNavigateable, groupingRuleModel.priorityDependsOnUsages)
    }
    return null
  }

  private fun FrontendUsageBase.isMatched(): Boolean {
    // A null group or an empty text after stripping the parent prefix both mean the usage is left
    // ungrouped.
    return !getGroupText(usageViewSettings, getFindUsagesHost(), groupingRuleModel.id, 0, Int.MAX_VALUE).isNullOrEmpty()
  }

  /**
   * Resolved from the project's frontend session on every call; open so that subclasses can supply
   * another model.
   */
  protected open fun getFindUsagesHost(): FindUsagesModel = project.frontendProjectSession.protocolModel.findUsagesHost
  override fun getRank(): Int {
    return groupingRuleModel.rank
  }

  override fun getId(): String {
    return groupingRuleModel.id
  }

  override fun getIcon(): Icon? {
    return groupingRuleModel.icon?.fromModel()
  }

  override fun getTitle(): String {
    return groupingRuleModel.groupingRuleName
  }

  override fun getGroupingActionId(): String? {
    return groupingRuleModel.groupingActionId
  }

  override fun isGroupingActionInverted(): Boolean {
    return groupingRuleModel.groupingActionInverted
  }

  override fun isGroupingToggleable(): Boolean {
    return groupingRuleModel.configurable
  }
}
