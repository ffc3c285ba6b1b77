/*
 * Grouping action that shows a check icon bound to the rule model's enabled property. The icon
 * reads that property each time it paints, so update only installs the same icon instance and the
 * check mark follows model changes on the next repaint.
 */
package com.jetbrains.rdclient.usages

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.usages.UsageView
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.RdUsageGroupingRule
import com.jetbrains.rd.util.reactive.hasTrueValue

// This class tracks changes in the model and updates the UI when it happens.
internal open class SelfUpdatingFrontendUsageGroupingAction(view: UsageView?,
                                                            findUsagesManager: FindUsagesModel,
                                                            groupingRuleModel: RdUsageGroupingRule)
  : FrontendUsageGroupingAction(view, findUsagesManager, groupingRuleModel, null) {
  /**
   * Unscaled pixel size; the icon applies JBUI scaling.
   */
  private val defaultSize = 15
  private val myIcon = SelfUpdatingCheckIcon(defaultSize) { groupingRuleModel.enabled.hasTrueValue }

  override fun update(e: AnActionEvent) {
    e.presentation.icon = myIcon
  }
}
