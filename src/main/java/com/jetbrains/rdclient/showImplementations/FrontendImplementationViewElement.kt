/*
 * Wraps one implementation entry from the backend model so the platform's implementation popup can
 * show, preview and navigate it. Text and the Show Usages element come from the local document of
 * the containing file, using the model's offsets. Navigation is sent back to the backend as a
 * signal keyed by the element's id.
 */
package com.jetbrains.rdclient.showImplementations

import com.intellij.codeInsight.hint.ImplementationViewElement
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.ide.model.ImplementationViewElementModel
import com.jetbrains.rd.ide.model.ImplementationViewNavigateToModel
import com.jetbrains.rd.ide.model.ImplementationViewSessionModel
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.getPsiFile

class FrontendImplementationViewElement(
  override val project: Project,
  private val sessionModel: ImplementationViewSessionModel,
  private val model: ImplementationViewElementModel,
) : ImplementationViewElement() {
  /**
   * Inclusive end, because the model's endOffset is exclusive: startOffset 10 and endOffset 15
   * give the range 10..14.
   */
  val range = RdTextRange(model.startOffset, model.endOffset - 1)
  val navigationOffset = model.navigationOffset

  override fun isNamed() = true
  override fun getName() = model.name
  override fun getContainingFile() = model.containingFile?.let { IdeBackend.getInstance(project).findVirtualFile(it) }
  /**
   * Returns null when the file cannot be resolved, has no document, or endOffset lies past the
   * current document length. Otherwise it takes the characters from startOffset up to, but not
   * including, endOffset.
   */
  override fun getText(): String? { return FileDocumentManager.getInstance().getDocument(getContainingFile() ?: return null)?.charsSequence?.let { if (model.endOffset > it.length) return null else it.subSequence(model.startOffset until model.endOffset).toString() } }
  override fun getPresentableText() = model.presentableText
  override fun getLocationText() = model.locationText
  override fun getLocationIcon() = model.locationIcon?.fromModel()
  override fun getContainingMemberOrSelf(): ImplementationViewElement = this

  /**
   * Resolves the PSI file and picks the leaf element at the navigation offset, giving null if any
   * step yields nothing.
   */
  override fun getElementForShowUsages() = getContainingFile()?.let { it.getPsiFile(FileDocumentManager.getInstance(), PsiDocumentManager.getInstance(project)) }?.findElementAt(model.navigationOffset)

  override fun navigate(focusEditor: Boolean) {
    sessionModel.navigate.fire(ImplementationViewNavigateToModel(model.id, focusEditor))
  }
}
