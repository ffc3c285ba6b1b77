/*
 * Represents one usage-view group made from a single frontend usage and a grouping rule id. The
 * label is the usage's group text cut to the requested levels, or the rule id when there is none,
 * and the priority is taken from the usage's group for that rule. Sorting tries priority first and
 * then text. In one ordering case, merged usages of the same document are ordered by offset.
 * Equality and hashing use only the label, so groups with the same text are treated as one.
 * Navigation passes the usage index and rule id back to the usage.
 */
package com.jetbrains.rdclient.usages

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.project.Project
import com.intellij.usages.UsageGroup
import com.intellij.usages.UsageViewSettings
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.RdUsageGroupNavigationData
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rd.util.reactive.getValueOrThrow
import javax.swing.Icon

/**
 * Default arguments are evaluated once at construction; isAlphabeticalOrder is read from the
 * global settings instance, not from the usageViewSettings parameter.
 */
class FrontendUsageGroup(
  val project: Project,
  val usageViewSettings: UsageViewSettings,
  val usagesModel: FindUsagesModel,
  val usage: FrontendUsageBase,
  val groupingRuleId: String,
  startLevel: Int,
  endLevel: Int,
  val isNavigatable: Boolean,
  val priorityDependsOnUsages: Boolean,
  var text: String = usage.getGroupText(usageViewSettings, usagesModel, groupingRuleId, startLevel, endLevel) ?: groupingRuleId,
  val priority: Int? = usage.getUsageGroupPriority(groupingRuleId),
  private val isAlphabeticalOrder: Boolean = UsageViewSettings.getInstance().isSortAlphabetically
) : UsageGroup, UiDataProvider {
  override fun getPresentableGroupText(): String {
    return text
  }

  override fun toString(): String {
    return text
  }

  override fun getIcon(): Icon? {
    return usage.getGroupIcon(groupingRuleId)?.fromModel()
  }

  override fun navigate(requestFocus: Boolean) {
    usage.navigateToGroup(createNavigationData(requestFocus))
  }

  override fun canNavigate(): Boolean {
    return isNavigatable && isValid
  }

  override fun canNavigateToSource(): Boolean {
    return isNavigatable && isValid
  }

  private fun createNavigationData(requestFocus: Boolean): RdUsageGroupNavigationData {
    return RdUsageGroupNavigationData(usage.index, groupingRuleId, requestFocus)
  }

  override fun uiDataSnapshot(sink: DataSink) {
    sink[CommonDataKeys.NAVIGATABLE] = this
  }

  /**
   * A stub group is compared by text alone; for any other kind of group this one sorts first,
   * because -1 is returned.
   */
  override fun compareTo(other: UsageGroup): Int {
    if (other is FrontendUsageGroup) {
      return tryCompareByPriority(other) ?: compareByText(other)
    }
    if (other is FrontendStubUsageGroup) return text.compareTo(other.text)
    return -1
  }

  /**
   * Computed as other minus this, so higher priority sorts first: this 5 and other 2 give -3.
   * Returns null when either priority is missing or they tie, which leaves the decision to text.
   */
  private fun tryCompareByPriority(other: FrontendUsageGroup): Int? {
    when {
      priority == null -> return null
      other.priority == null -> return null
      else -> {
        val diff = other.priority - priority
        return if (diff == 0) null else diff
      }
    }
  }

  private fun compareByText(other: FrontendUsageGroup): Int {
    val textCompare = text.compareTo(other.text)
    // Equal labels return 0 before any offset check, which keeps ordering consistent with equals.
    if (textCompare == 0) return 0
    if (!isAlphabeticalOrder && other.usage is FrontendMergeableUsage && usage is FrontendMergeableUsage && priorityDependsOnUsages) {
      // with grouping by file enabled, merged usages of the same document are ordered by offset
      if (usagesModel.groupingRules.getValueOrThrow().items.any { it.enabled.hasTrueValue && it.id == "File" }) {
        val cmp = usage.position.documentMoniker.compareTo(other.usage.position.documentMoniker)
        // Only same-document pairs use offsets, e.g. offsets 120 and 40 give 80, placing this
        // group after the other; different documents fall through to text.
        if (cmp == 0) return usage.mergedOffset - other.usage.mergedOffset
      }
    }
    return textCompare
  }

  /**
   * Usage, rule and priority are ignored, so this matches hashCode on text.
   */
  override fun equals(other: Any?): Boolean {
    return when {
      other is FrontendUsageGroup -> text == other.text
      other is FrontendStubUsageGroup -> text == other.text
      else -> false
    }
  }

  override fun hashCode(): Int {
    return text.hashCode()
  }

}
