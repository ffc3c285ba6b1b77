/*
 * Opens the settings dialog when a request arrives on an application-wide remote topic.
 * handleEvent first picks the project: either the default project or the one found by the
 * request's project id. It then works on the EDT and does nothing if a settings dialog is already
 * visible. With no group names, it looks up a single configurable by id and opens it with the
 * request's filter. Otherwise it gathers every nested configurable group and opens the dialog for
 * the groups whose display name is listed.
 */
package com.jetbrains.thinclient.settings

import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.ex.ConfigurableExtensionPointUtil
import com.intellij.openapi.options.ex.ConfigurableVisitor
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapperDialog
import com.intellij.platform.project.findProjectOrNull
import com.intellij.platform.rpc.topics.ApplicationRemoteTopic
import com.intellij.platform.rpc.topics.ApplicationRemoteTopicListener
import com.intellij.platform.split.settings.SHOW_SETTINGS_REMOTE_TOPIC
import com.intellij.platform.split.settings.ShowSettingsRequest
import java.awt.Window
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class ShowSettingsRemoteTopicListener : ApplicationRemoteTopicListener<ShowSettingsRequest> {
  override val topic: ApplicationRemoteTopic<ShowSettingsRequest> = SHOW_SETTINGS_REMOTE_TOPIC

  override fun handleEvent(event: ShowSettingsRequest) {
    val project: Project? =
      if (event.isDefaultProject) ProjectManager.getInstance().defaultProject
      else event.projectId?.let(::findProjectOrNull)
    // ModalityState.any() lets this run even while another modal dialog is up; the visibility
    // check below then stops a second settings dialog from stacking on the first.
    runInEdt(ModalityState.any()) {
      val isOpen = Window.getWindows().any { it is DialogWrapperDialog && it.dialogWrapper is SettingsDialog && it.isVisible }
      if (isOpen) return@runInEdt

      if (event.groupDisplayNames.isEmpty()) {
        val groups = ConfigurableExtensionPointUtil.getConfigurableGroup(project, true)
        // the configurable may be registered under its own id or with the host suffix
        val ids = setOf(event.configurableId, event.configurableId + ".fromHost")
        // find searches the whole group tree and returns the first match or null; on null nothing
        // is shown.
        val configurable = ConfigurableVisitor.find({ ids.contains(ConfigurableVisitor.getId(it)) }, listOf(groups))
        if (configurable != null) {
          // The matched configurable's own id is passed, so if only "editor.fromHost" exists for a
          // request of "editor", the suffixed id is what opens.
          ShowSettingsUtilImpl.showSettingsDialog(
            project,
            ConfigurableVisitor.getId(configurable),
            event.filter
          )
        }
        return@runInEdt
      }

      val configs = ConfigurableExtensionPointUtil.getConfigurables(project, true)

      val rootGroup = ConfigurableExtensionPointUtil.getConfigurableGroup(
        configs,
        project,
      ) ?: return@runInEdt

      val matchingGroups = findGroups(rootGroup, event.groupDisplayNames)

      // This path needs a non-null project, so an unresolved project id or zero matching names
      // quietly opens nothing.
      if (project != null && matchingGroups.isNotEmpty()) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, *matchingGroups.toTypedArray())
      }
    }
  }

  /**
   * Names must match exactly, and every group carrying a listed name is returned, so two groups
   * sharing one name both open.
   */
  private fun findGroups(
    rootGroup: ConfigurableGroup,
    groupDisplayNames: List<String>,
  ): List<ConfigurableGroup> =
    collectGroupsRecursively(rootGroup).filter { it.displayName in groupDisplayNames }

  /**
   * Pre-order walk: a group comes before its nested groups, and non-group configurables are
   * skipped, so only groups can ever match a name.
   */
  private fun collectGroupsRecursively(group: ConfigurableGroup): List<ConfigurableGroup> =
    buildList {
      add(group)
      group.configurables
        .filterIsInstance<ConfigurableGroup>()
        .forEach { addAll(collectGroupsRecursively(it)) }
    }
}
