// Stand-in for the host platform's usage kinds and grouping rules: a rule gives a usage its groups
// (outermost first), a provider gives a view its active rules and their toggle actions.
package com.intellij.usages.rules

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.usages.Usage
import com.intellij.usages.UsageGroup
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageView
import com.intellij.usages.UsageViewPresentation
import com.intellij.usages.UsageViewSettings
import com.intellij.util.messages.Topic
import javax.swing.Icon

interface MergeableUsage : Usage {
  fun merge(mergeableUsage: MergeableUsage): Boolean
  fun reset()
}

interface PsiElementUsage : Usage {
  val element: PsiElement
}

interface UsageGroupingRule {
  /** The single group of the usage; rules that give several override [getParentGroupsFor]. */
  fun groupUsage(usage: Usage): UsageGroup? = null

  fun getParentGroupsFor(usage: Usage, targets: Array<UsageTarget>): List<UsageGroup> = listOfNotNull(groupUsage(usage))

  fun getRank(): Int = Int.MAX_VALUE
}

interface UsageGroupingRuleEx : UsageGroupingRule {
  fun getId(): String? = null
  fun getIcon(): Icon? = null
  fun getTitle(): String? = null
  fun getGroupingActionId(): String? = null
  fun isGroupingActionInverted(): Boolean = false
  fun isGroupingToggleable(): Boolean = true
}

/** A rule that gives a usage at most one group. */
abstract class SingleParentUsageGroupingRule : UsageGroupingRule {
  protected abstract fun getParentGroupFor(usage: Usage, targets: Array<UsageTarget>): UsageGroup?

  override fun getParentGroupsFor(usage: Usage, targets: Array<UsageTarget>): List<UsageGroup> = listOfNotNull(getParentGroupFor(usage, targets))
}

interface UsageGroupingRuleProvider {
  fun getActiveRules(project: Project, usageViewSettings: UsageViewSettings): Array<out UsageGroupingRule>

  fun getActiveRules(project: Project, usageViewSettings: UsageViewSettings, presentation: UsageViewPresentation?): Array<UsageGroupingRule> =
    arrayOf(*getActiveRules(project, usageViewSettings))

  fun createGroupingActions(view: UsageView): Array<AnAction> = emptyArray()
}

interface UsageFilteringRuleProvider {
  companion object {
    /** The usage views regroup their usages. */
    @JvmField
    val RULES_CHANGED = Topic("usage view rules changed", Runnable::class.java)
  }
}
