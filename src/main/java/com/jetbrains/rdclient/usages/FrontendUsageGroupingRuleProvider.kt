/*
 * Supplies IntelliJ usage-view grouping rules and grouping toolbar actions, built from the rule
 * descriptions in the project's protocol-model find-usages host. getActiveRules wraps each enabled
 * host rule in a frontend rule, choosing a separable or plain wrapper, and can put a root group
 * rule first. For show-usages settings it instead builds a file rule plus, when grouping by file
 * structure is on, the host rule with id "Member". createGroupingActions groups configurable rules
 * by action id, reusing a registered non-backend action or else making one frontend action per
 * rule. Subclasses adjust root grouping, filtering and creation through the open members.
 */
package com.jetbrains.rdclient.usages

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.usages.ShowUsageViewSettings
import com.intellij.usages.UsageView
import com.intellij.usages.UsageViewPresentation
import com.intellij.usages.UsageViewSettings
import com.intellij.usages.impl.UsageViewImpl
import com.intellij.usages.impl.rules.FileGroupingRule
import com.intellij.usages.rules.UsageGroupingRule
import com.intellij.usages.rules.UsageGroupingRuleEx
import com.intellij.usages.rules.UsageGroupingRuleProvider
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.RdUsageGroupingRule
import com.jetbrains.rd.ide.model.findUsagesHost
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.actions.base.BackendActionTrait
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel

open class FrontendUsageGroupingRuleProvider : UsageGroupingRuleProvider {

  override fun getActiveRules(project: Project, usageViewSettings: UsageViewSettings): Array<out UsageGroupingRule> {
    val result = mutableListOf<UsageGroupingRuleEx>()

    // The root rule is added before the loop, so it comes ahead of every host-derived rule.
    if (addRootGroup) result += FrontendRootUsageGroupingRule()

    // The returned rules keep the order in which the host lists its enabled rules.
    for (rule in getFindUsagesHost(project).getEnabledRules(usageViewSettings)) {
      val ideaRule = when {
        rule.isSeparable -> createSeparableRule(project, rule, usageViewSettings)
        else -> createPlainRule(project, rule, usageViewSettings)
      }

      result += ideaRule
    }

    return result.toTypedArray()
  }

  /**
   * Off by default; a subclass overrides this to prepend the root grouping rule.
   */
  protected open val addRootGroup: Boolean get() = false

  protected open fun createSeparableRule(project: Project, rule: RdUsageGroupingRule, usageViewSettings: UsageViewSettings): UsageGroupingRuleEx =
    FrontendSeparableUsageGroupingRule(project, rule, usageViewSettings)

  protected open fun createPlainRule(project: Project, rule: RdUsageGroupingRule, usageViewSettings: UsageViewSettings): UsageGroupingRuleEx =
    FrontendUsageGroupingRule(project, rule, usageViewSettings)

  // action grouping

  override fun createGroupingActions(view: UsageView): Array<AnAction> {
    val project = projectFromUsageView(view)
    val findUsagesHost = getFindUsagesHost(project)

    // Only configurable rules get grouping actions.
    val rules = findUsagesHost.rules.filter { it.configurable }

    val displayRules = filterRules(view, rules)

    val actionManager = ActionManager.getInstance()

    val result = mutableListOf<AnAction>()

    // Rules that share an action id collapse into one registered action. For example, two rules
    // with id "A" give one action if "A" is registered as a plain action, but two frontend actions
    // if it is a BackendActionTrait. Rules with a null id form one group, and because no action is
    // looked up for it, each of them gets its own frontend action.
    for ((actionId, rules) in displayRules.groupBy { it.groupingActionId }) {
      // first, try to use the registered action, unless it is missing or a backend action
      result += (actionId?.let(actionManager::getAction)?.takeIf { it !is BackendActionTrait }?.let { listOf(it) }
                 // otherwise create a frontend action for each rule:
                 ?: rules.map { rule -> createFrontendAction(view, rule, findUsagesHost) })
    }

    return result.toTypedArray()
  }

  protected open fun filterRules(view: UsageView, rules: List<RdUsageGroupingRule>): List<RdUsageGroupingRule> = rules

  protected open fun createFrontendAction(impl: UsageView, model: RdUsageGroupingRule, findUsagesHost: FindUsagesModel): FrontendUsageGroupingAction {
    // Falls back to the generic filter icon when the rule model carries no icon.
    val icon = model.icon?.fromModel() ?: AllIcons.General.Filter
    return FrontendUsageGroupingAction(impl, findUsagesHost, model, icon)
  }

  override fun getActiveRules(
    project: Project,
    usageViewSettings: UsageViewSettings,
    presentation: UsageViewPresentation?
  ): Array<UsageGroupingRule> {
    if (usageViewSettings is ShowUsageViewSettings) {
      val rules = mutableListOf<UsageGroupingRule>(FileGroupingRule(project, usageViewSettings.showShortFilePath))

      if (usageViewSettings.isGroupByFileStructure) {
        // singleOrNull returns null when there is no "Member" rule or more than one, and in either
        // case no structure rule is added.
        val structureRule = getFindUsagesHost(project).rules.singleOrNull { it.id == "Member" }
        if (structureRule != null)
          rules += FrontendUsageGroupingRule(project, structureRule, usageViewSettings)
      }

      return rules.toTypedArray()
    }

    // Settings other than ShowUsageViewSettings defer to the superinterface's implementation.
    return super.getActiveRules(project, usageViewSettings, presentation)
  }

  /**
   * Only UsageViewImpl yields a project here; any other view throws, which makes
   * createGroupingActions fail.
   */
  protected open fun projectFromUsageView(impl: UsageView): Project = when (impl) {
    is UsageViewImpl -> impl.project
    else -> throw IllegalArgumentException("Can't get project from given implementation: ${impl.javaClass.simpleName}")
  }

  protected open fun getFindUsagesHost(project: Project): FindUsagesModel = project.frontendProjectSession.protocolModel.findUsagesHost
}
