/*
 * This is a project view pane whose content is a view built from a BeControl, with its id, title,
 * weight, icon, default flag and sub ids read from an RdProjectViewBePane model. The view is built
 * once for the given lifetime and reused after that. Each request for the component also fires the
 * pane's current sub id to the model. File selection goes through the pane's own select-in target,
 * and updating from root does nothing.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.icons.AllIcons
import com.intellij.ide.FileSelectInContext
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ArrayUtilRt
import com.jetbrains.codeWithMe.model.RdProjectViewBePane
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.Icon
import javax.swing.JComponent

class ThinClientProjectViewPaneOnBeControl(
  project: Project,
  val lifetime: Lifetime,
  val control: BeControl,
  val model: RdProjectViewBePane
) : AbstractProjectViewPane(project) {
  override fun getId(): String = model.id
  override fun getWeight(): Int = model.weight
  override fun isDefaultPane(project: Project): Boolean = model.isDefaultPane
  override fun getTitle(): String = model.name
  override fun getIcon(): Icon = model.icon?.fromModel() ?: AllIcons.Toolwindows.ToolWindowProject
  /**
   * These capability checks all return false, so the pane reports none of these view options as
   * supported.
   */
  override fun supportsManualOrder(): Boolean = false
  override fun supportsAbbreviatePackageNames(): Boolean = false
  override fun supportsCompactDirectories(): Boolean = false
  override fun supportsFlattenModules(): Boolean = false
  override fun supportsHideEmptyMiddlePackages(): Boolean = false
  override fun supportsShowExcludedFiles(): Boolean = false
  override fun supportsShowLibraryContents(): Boolean = false
  override fun supportsShowModules(): Boolean = false
  override fun supportsFoldersAlwaysOnTop(): Boolean = false
  override fun supportsSortByType(): Boolean = false
  override fun supportsSortByTime(): Boolean = false

  /**
   * This caches the view built from the control, so later calls to createComponent return the same
   * component.
   */
  private var myPanel: JComponent? = null
  override fun createComponent(): JComponent {
    if (myPanel == null) {
      myPanel = control.getView(lifetime)
    }
    // This fires even when the cached panel is reused, so the model learns the current sub id on
    // every request.
    model.setSubId.fire(subId)
    return myPanel!!
  }

  override fun updateFromRoot(restoreExpandedPaths: Boolean): ActionCallback {
    return ActionCallback.DONE
  }

  override fun select(element: Any?, file: VirtualFile?, requestFocus: Boolean) {
    if (file != null) {
      selectInTarget.selectIn(FileSelectInContext(myProject, file), requestFocus)
    }
  }

  /**
   * Until the model's subIds property has a value, the pane reports an empty array of sub ids.
   */
  override fun getSubIds(): Array<String> =
    model.subIds.valueOrNull?.map { it.subId }?.toTypedArray() ?: ArrayUtilRt.EMPTY_STRING_ARRAY

  /**
   * If no entry has this sub id, the raw sub id stands in as its name, and the icon falls back to
   * AllIcons.Empty.
   */
  override fun getPresentableSubIdName(subId: String): String =
    model.subIds.valueOrNull?.firstOrNull { it.subId == subId }?.name ?: subId

  override fun getPresentableSubIdIcon(subId: String): Icon =
    model.subIds.valueOrNull?.firstOrNull { it.subId == subId }?.icon?.fromModel() ?: AllIcons.Empty

  val selectInTarget = ThinClientProjectViewSelectInTargetOnBeControl(this)
  override fun createSelectInTarget(): ThinClientProjectViewSelectInTargetOnBeControl = selectInTarget
}
