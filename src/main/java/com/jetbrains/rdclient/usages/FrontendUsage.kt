package com.jetbrains.rdclient.usages

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdUsage
import com.jetbrains.rd.ide.model.RdUsageList

/**
 * A usage the backend shows by its display name; it is not merged with other usages of its line.
 */
class FrontendUsage(
  override val project: Project,
  override val model: RdUsage,
  override val usages: RdUsageList
) : FrontendUsageBase() {
  override fun getPresentation(): FrontendUsagePresentation = FrontendUsagePresentation(model)

  /**
   * Left empty: selecting this usage does nothing in an editor.
   */
  override fun selectInEditor() {
    // Do nothing
  }

  /**
   * Left empty: this usage adds no highlighting in an editor.
   */
  override fun highlightInEditor() {
    // Do nothing
  }

  override fun toString(): String {
    // The backend's display text, the same text the usage shows.
    return model.text
  }
}
