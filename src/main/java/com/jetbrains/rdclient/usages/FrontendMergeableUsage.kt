/*
 * Wraps a model usage so that usages on the same line of the same file can be merged into one
 * entry. merge adds another FrontendMergeableUsage when both have an equal, non-blank file and the
 * same line; reset clears that list. The merged list feeds the presentation and the navigation
 * offset, which the model computes from the merged models. Selecting and highlighting in the
 * editor do nothing here.
 */
package com.jetbrains.rdclient.usages

import com.intellij.openapi.project.Project
import com.intellij.usageView.UsageInfo
import com.intellij.usages.ReadWriteAccessUsage
import com.intellij.usages.UsageInfoAdapter
import com.intellij.usages.rules.MergeableUsage
import com.jetbrains.rd.ide.model.RdMergeableUsage
import com.jetbrains.rd.ide.model.RdUsageList
import com.jetbrains.rd.ide.model.RdUsagePosition
import java.util.concurrent.CompletableFuture

class FrontendMergeableUsage(
  override val project: Project,
  override val model: RdMergeableUsage,
  override val usages: RdUsageList
) : FrontendUsageBase(), MergeableUsage, ReadWriteAccessUsage, UsageInfoAdapter {
  val position: RdUsagePosition
    get() = model.position

  private val mergedUsageList = ArrayList<FrontendMergeableUsage>()

  val mergedUsages: List<FrontendMergeableUsage>
    get() = mergedUsageList

  override fun getPresentation(): FrontendMergeableUsagePresentation = FrontendMergeableUsagePresentation(model, mergedUsageList)

  override fun selectInEditor() {
    // Do nothing
  }

  override fun highlightInEditor() {
    // Do nothing
  }

  override fun merge(other: MergeableUsage): Boolean {
    if (other is FrontendMergeableUsage && isMergeableWith(other.model)) {
      // Duplicates are not checked, so merging the same usage twice lists it twice.
      mergedUsageList.add(other)
      return true
    }
    return false
  }

  private fun isMergeableWith(otherModel: RdMergeableUsage): Boolean {
    return inSameFile(otherModel) && onSameLine(otherModel)
  }

  private fun inSameFile(otherModel: RdMergeableUsage): Boolean {
    val file = model.file
    val otherFile = otherModel.file
    // A null or blank file never merges, not even with another null or blank file.
    return !file.isNullOrBlank() && file == otherFile
  }

  private fun onSameLine(otherModel: RdMergeableUsage): Boolean {
    return position.line == otherModel.position.line
  }

  override fun reset() {
    mergedUsageList.clear()
  }

  val mergedOffset: Int
    get() = model.getMergedOffset(mergedUsageList.map { it.model })

  override val navigationOffset: Int
    get() = mergedOffset

  override fun toString(): String {
    return model.text
  }

  /**
   * Falls back to an empty path when there is no file.
   */
  override fun getPath(): String = file?.path ?: ""

  override fun getLine(): Int = model.position.line

  override fun getMergedInfos(): Array<UsageInfo> {
    return myUsageInfoList.toTypedArray()
  }

  override fun getMergedInfosAsync(): CompletableFuture<Array<UsageInfo>> {
    return CompletableFuture.completedFuture(mergedInfos)
  }
}
