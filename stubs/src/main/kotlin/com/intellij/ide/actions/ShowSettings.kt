// Stand-in for the host platform's Settings entry points: the Show Settings action, the utility that
// opens the Settings dialog (modal, or non-modal when the registry key "ide.settings.non.modal" is
// on), and the patchers that change the list of pages before it is shown.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.ex.ConfigurableExtensionPointUtil
import com.intellij.openapi.options.ex.ConfigurableVisitor
import com.intellij.openapi.options.newEditor.SettingsDialogFactory
import com.intellij.openapi.options.newEditor.SettingsNonModalDialogFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry

/** Extension point "com.intellij.configurablesPatcher". */
interface ConfigurablesPatcher {
  fun modifyOriginalConfigurablesList(originalConfigurables: MutableList<Configurable>, project: Project?)
}

class ShowSettingsUtilImpl : ShowSettingsUtil() {
  override fun showSettingsDialog(project: Project, vararg groups: ConfigurableGroup) = show(project, groups.toList(), null, null)

  companion object {
    /** Opens the Settings with the page of the id selected and the filter typed in its search field. */
    @JvmStatic
    fun showSettingsDialog(project: Project?, idToSelect: String?, filter: String?) {
      val target = project ?: ProjectManager.getInstance().defaultProject
      val groups = listOf(ConfigurableExtensionPointUtil.getConfigurableGroup(target, true))
      show(target, groups, idToSelect?.let { id -> ConfigurableVisitor.find({ ConfigurableVisitor.getId(it) == id }, groups) }, filter)
    }

    private fun show(project: Project, groups: List<ConfigurableGroup>, configurable: Configurable?, filter: String?) {
      if (Registry.`is`("ide.settings.non.modal", false)) SettingsNonModalDialogFactory.getInstance().createDialog(project, groups, configurable, filter).show()
      else SettingsDialogFactory.getInstance().create(project, groups, configurable, filter).show()
    }
  }
}

/** The host's Settings action ("ShowSettings"): the whole settings tree of the project. */
class ShowSettingsAction : AnAction("Settings...") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: ProjectManager.getInstance().defaultProject
    ShowSettingsUtil.getInstance().showSettingsDialog(project, ConfigurableExtensionPointUtil.getConfigurableGroup(project, true))
  }
}
