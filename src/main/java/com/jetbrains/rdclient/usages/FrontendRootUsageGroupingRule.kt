/*
 * Puts every usage into a new root group. Because all root groups are equal, every usage shares
 * one group, and users cannot toggle this grouping.
 */
package com.jetbrains.rdclient.usages

import com.intellij.openapi.project.DumbAware
import com.intellij.usages.Usage
import com.intellij.usages.rules.UsageGroupingRuleEx

class FrontendRootUsageGroupingRule : UsageGroupingRuleEx, DumbAware {
  override fun groupUsage(usage: Usage): FrontendRootUsageGroup {
    return FrontendRootUsageGroup()
  }

  override fun isGroupingToggleable(): Boolean {
    return false
  }
}
