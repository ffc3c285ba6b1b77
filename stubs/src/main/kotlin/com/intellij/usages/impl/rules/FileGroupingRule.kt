// Stand-in for the host platform's rule that groups usages by their file (its name, or its path).
package com.intellij.usages.impl.rules

import com.intellij.openapi.project.Project
import com.intellij.usages.Usage
import com.intellij.usages.UsageGroup
import com.intellij.usages.rules.UsageGroupingRule
import com.intellij.usages.rules.UsageInFile

class FileGroupingRule(private val project: Project, private val showShortFilePath: Boolean) : UsageGroupingRule {
  override fun groupUsage(usage: Usage): UsageGroup? {
    val file = (usage as? UsageInFile)?.file ?: return null
    val text = if (showShortFilePath) file.name else file.path
    // This group has no icon and cannot navigate; the platform's file group shows the file's icon
    // and opens it.
    return object : UsageGroup {
      override fun getPresentableGroupText(): String = text
      override fun compareTo(other: UsageGroup): Int = text.compareTo(other.getPresentableGroupText())
      override fun equals(other: Any?) = other is UsageGroup && other.getPresentableGroupText() == text
      override fun hashCode() = text.hashCode()
      override fun toString() = text
    }
  }
}
