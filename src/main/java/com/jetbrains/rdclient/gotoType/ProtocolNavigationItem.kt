/*
 * A fake PSI element wraps one search result from the protocol model, so the goto and navigation
 * UI can use it as a PsiElement, a NavigationItem and an ItemPresentation. Its name, text, length
 * and character checks all come from getProtocolNavigationName, computed again on each call. The
 * containing file comes from an explicit psiFile or is looked up from the VirtualFile. Navigating
 * does not open an editor: it fires the popup's itemExecutedSignal with the wrapped data.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.navigation.ItemPresentation
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.FakePsiElement
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.SearchPopup
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.ui.splitByGrayColor

import javax.swing.Icon

open class ProtocolNavigationItem(
  val searchItemData: SearchItemData,
  val searchPopupInstance: SearchPopup?,
  val myProject: Project,
  val gotoHostPopup: GotoPopupSession?,
  val containingVirtualFile: VirtualFile?,
  val rendererData: ProtocolNavigationItemRendererData,
  val pattern: String? = null,
  val psiFile: PsiFile? = null,
  val key: GotoKey? = null
) : FakePsiElement(), NavigationItem,
    ItemPresentation {
  companion object {
    /**
     * Returns null unless VFS access is allowed. Otherwise it asks GotoHost to resolve the item's
     * fileId, which may also be null.
     */
    fun calculateVirtualFile(searchItemData: SearchItemData, shouldAccessVfsWhenPresentingItems: Boolean, project: Project) =
      if (shouldAccessVfsWhenPresentingItems) searchItemData.fileId?.let { GotoHost.getInstance(project).getItemContainingFile(it) } else null
  }

  /**
   * Falls back to offset 0 when the item has no preview name range.
   */
  override fun getTextOffset(): Int = searchItemData.nameRangeForCodePreview?.startOffset ?: 0

  /**
   * A range with a negative start or end becomes EMPTY_RANGE rather than a TextRange with negative
   * offsets.
   */
  override fun getTextRange(): TextRange {
    return searchItemData.nameRangeForCodePreview?.let {
      if (it.startOffset >= 0 && it.endOffset >= 0) TextRange(it.startOffset, it.endOffset) else null
    } ?: TextRange.EMPTY_RANGE
  }

  override fun getName(): String = getProtocolNavigationName(searchItemData)

  /**
   * Throws IllegalStateException when no popup was given. navigate uses the nullable instance
   * instead, so it never throws for this reason.
   */
  val searchPopup: SearchPopup
    get() = searchPopupInstance ?: error("This ProtocolNavigationItem is more fake than the others -- it has no SearchPopup " +
                                         "instance associated with it!")
  override fun getPresentation(): ItemPresentation {
    // Passing the first split part as shortName makes the presentation drop the location whenever
    // the whole display text reduces to that part.
    return ProtocolItemPresentation(searchItemData, searchItemData.displayText.splitByGrayColor().first)
  }

  /**
   * Does nothing when there is no popup, and requestFocus is not used.
   */
  override fun navigate(requestFocus: Boolean) {
    searchPopupInstance?.itemExecutedSignal?.fire(searchItemData)
  }

  override fun canNavigate(): Boolean {
    return true
  }

  override fun canNavigateToSource(): Boolean {
    return true
  }

  override fun equals(other: Any?): Boolean {
    val protoItem = other as? ProtocolNavigationItem ?: return false

    // Two items are equal when their short names match and their file paths match, where two null
    // paths count as a match. This item's name range must also be non-null and equal to the
    // other's.
    return this.searchItemData.shortName == (protoItem.searchItemData.shortName) &&
           this.containingVirtualFile?.path == protoItem.containingVirtualFile?.path &&
           this.searchItemData.nameRangeForCodePreview?.equals(protoItem.searchItemData.nameRangeForCodePreview) ?: false
  }

  override fun hashCode(): Int {
    // Uses only the short name, which equal items always share, so hashing stays consistent with
    // equals.
    return this.searchItemData.shortName.hashCode()
  }

  /**
   * Resolved lazily from glyphIconId on first read. If there is no id it stays null and is looked
   * up again on every read.
   */
  var glyphIcon: Icon? = null
    get() {
      if (field == null) field = searchItemData.glyphIconId?.let { it.fromModel() }
      return field
    }
    private set

  override fun getProject(): Project {
    return myProject
  }

  /**
   * Prefers the psiFile given at construction. Otherwise it looks the file up through PsiManager,
   * which needs the read lock.
   */
  @RequiresReadLock
  override fun getContainingFile(): PsiFile? {
    return this.psiFile ?: this.containingVirtualFile?.let { PsiManager.getInstance(this.project).findFile(it) }
  }

  override fun getParent(): PsiFile? {
    return this.containingFile
  }

  override fun getTextLength(): Int {
    return text.length
  }

  override fun getText(): String {
    return this.name
  }

  override fun textToCharArray(): CharArray {
    return text.toCharArray()
  }

  override fun textContains(c: Char): Boolean {
    return name.contains(c)
  }

  /**
   * The wrapper has no PSI children, so there is nothing to visit.
   */
  override fun acceptChildren(visitor: PsiElementVisitor) {

  }

  override fun isValid(): Boolean = true
  override fun isWritable(): Boolean = false

  override fun getIcon(openFlag: Boolean): Icon? {
    return searchItemData.iconId?.fromModel()
  }
}
