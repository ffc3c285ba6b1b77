/*
 * Toggles one grouping rule's enabled flag in the shared find-usages model. isSelected reads the
 * flag. setSelected writes the flag, then publishes RULES_CHANGED on the project message bus so
 * listeners can regroup. Finally it calls select on the view when that view is a UsageViewImpl.
 */
package com.jetbrains.rdclient.usages

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.usages.UsageView
import com.intellij.usages.impl.UsageViewImpl
import com.intellij.usages.rules.UsageFilteringRuleProvider
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.RdUsageGroupingRule
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.hasTrueValue
import javax.swing.Icon

open class FrontendUsageGroupingAction(
  val view: UsageView?,
  val findUsagesManager: FindUsagesModel,
  val groupingRuleModel: RdUsageGroupingRule,
  val icon: Icon?
) : ToggleAction(groupingRuleModel.groupingRuleName, null, icon) {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

  private val enabled: IOptProperty<Boolean>
    get() = groupingRuleModel.enabled

  override fun isSelected(e: AnActionEvent): Boolean {
    // An unset optional value counts as not selected.
    return enabled.hasTrueValue
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    enabled.set(state)
    // When the event carries no project, the flag is still changed but nothing is published.
    CommonDataKeys.PROJECT.getData(e.dataContext)?.messageBus?.syncPublisher(UsageFilteringRuleProvider.RULES_CHANGED)?.run()
    (view as? UsageViewImpl)?.select()
  }
}
