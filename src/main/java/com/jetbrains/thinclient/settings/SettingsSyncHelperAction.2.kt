/*
 * Implements an IDE action that checks whether a settings component chosen by name is set up for
 * settings sync, and shows the findings in a dialog. `actionPerformed` asks for the name,
 * pre-filled from the last choice stored in `PropertiesComponent`, and stores the new one. It then
 * starts the backend `collectHelperInfo` task and, on success, builds a `HelperDialog` from the
 * result. The dialog gathers the same info on the frontend and keys all four result lists by
 * implementation class name. Its center panel then gets one tab per class name and level, built by
 * `addInfoTab`.
 */
package com.jetbrains.thinclient.settings

import com.intellij.icons.AllIcons
import com.intellij.ide.settings.RemoteSettingInfo
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.HelperInfoArgs
import com.jetbrains.rd.ide.model.HelperInfoResult
import com.jetbrains.rd.ide.model.HelperSettingsInfo
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsSyncHelper
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.thinclient.frontendAppSession
import com.jetbrains.thinclient.lang.RdInternalDialogUtils
import org.jetbrains.annotations.ApiStatus
import java.awt.Font
import javax.swing.Action
import javax.swing.JComponent

/**
 * Used only to report a backend task result that is not a success.
 */
private val logger = logger<SettingsSyncHelperAction>()

@ApiStatus.Internal
class SettingsSyncHelperAction : DumbAwareAction() {
  companion object {
    /**
     * Key under which the last entered name is stored, per project (or the default project). The
     * next run reads it back to pre-fill the input dialog.
     */
    private const val LAST_CHOSEN_SETTINGS_NAME = "SettingsSyncHelperAction.lastChosenSettingsName"
  }

  // Frontend info is collected synchronously in `init` for `targetName`, while backend info
  // arrives already resolved in `backendResult`.
  private class HelperDialog(val project: Project, targetName: String, backendResult: HelperInfoResult) : DialogWrapper(project) {
    /**
     * All four maps are keyed by `implementationClassName`. If a list holds two entries with the
     * same class name, the later one overwrites the earlier. Being `LinkedHashMap`s, they keep
     * insertion order, which sets the tab order.
     */
    val frontendAppInfo: MutableMap<String, HelperSettingsInfo> = mutableMapOf()
    val backendAppInfo: MutableMap<String, HelperSettingsInfo> = mutableMapOf()
    val frontendProjectInfo: MutableMap<String, HelperSettingsInfo> = mutableMapOf()
    val backendProjectInfo: MutableMap<String, HelperSettingsInfo> = mutableMapOf()

    init {
      // The returned pair is destructured as the application-level list, then the project-level
      // list.
      val (frontendAppResult, frontendProjectResult) = RdSettingsSyncHelper.collectSettingsInfo(project, targetName)
      frontendAppResult.forEach { frontendAppInfo[it.implementationClassName] = it }
      frontendProjectResult.forEach { frontendProjectInfo[it.implementationClassName] = it }

      backendResult.applicationInfo.forEach { backendAppInfo[it.implementationClassName] = it }
      backendResult.projectInfo.forEach { backendProjectInfo[it.implementationClassName] = it }

      title = "Settings Sync Helper"

      // Must come after the maps and title are filled, because `DialogWrapper.init()` builds the
      // UI through `createCenterPanel`, which reads the maps.
      init()
    }

    /**
     * Does nothing unless the component name contains a dot. It flags provider keys that contain
     * the dotted name but not the dashed one. For example, with name "a.b" the dashed form is
     * "a-b": key "a.b.x" is flagged and shown as "a-b.x", while key "a-b.x" is left alone.
     */
    private fun Panel.checkDotsInInfoProvider(info: HelperSettingsInfo) {
      if ('.' !in info.name) return
      val correctName = info.name.replace('.', '-')
      val problemKeys = info.allProviderKeys.filter { correctName !in it && info.name in it }
      if (problemKeys.isEmpty()) return

      row {
        icon(AllIcons.General.Error).gap(RightGap.SMALL)
        text("All dots in the component name must be replaced with dashes:")
      }
      row {
        // Read-only snippet with one map entry per flagged key, each with the dotted name replaced
        // by the dashed form.
        val editor = RdInternalDialogUtils.buildEditor(project) {
          append("override fun getRemoteSettingsInfo() = mapOf(").appendLine()
          for (key in problemKeys) {
            val adjustedKey = key.replace(info.name, correctName)
            append("    \"$adjustedKey\" to RemoteSettingInfo(...),").appendLine()
          }
          append(")").appendLine()
        }
        cell(editor.component)
      }
    }

    private fun addInfoTab(tabs: JBTabbedPane, frontendInfo: HelperSettingsInfo?, backendInfo: HelperSettingsInfo?,
                           isApplicationLevel: Boolean) {
      // Precondition: `createCenterPanel` passes keys from the union of both maps, so at least one
      // side is present. Otherwise `check` throws `IllegalStateException`.
      check(frontendInfo != null || backendInfo != null)
      // Comparison happens only when both sides exist. Fields are read by reflection; plugin ids
      // are excluded because the "PluginId" group handles them, and fields whose names don't start
      // with a lowercase letter are skipped.
      if (frontendInfo != null && backendInfo != null) {
        // if frontend and backend versions don't match, show the warning
        val fieldsToCheck = HelperSettingsInfo::class.java.declaredFields
          .filter { it.name != "pluginId" && it.name != "pluginIdMapping" &&
                    it.name.firstOrNull()?.isLowerCase() == true }.onEach { it.isAccessible = true }
        // Values are compared with `equals`. Any difference replaces the whole checklist tab with
        // this side-by-side view, and the method returns early.
        if (fieldsToCheck.any { it.get(frontendInfo) != it.get(backendInfo) }) {
          val mismatchPanel = panel {
            row {
              icon(AllIcons.General.Error).gap(RightGap.SMALL)
              text("Frontend and backend info does not match!").bold()
            }
            row {
              panel {
                row {
                  text("Frontend version").bold()
                }
                for (field in fieldsToCheck) {
                  row {
                    text("${field.name} = ").gap(RightGap.SMALL)
                    text("${field.get(frontendInfo)}").applyToComponent {
                      // The same condition is used in both columns, so the same rows are
                      // highlighted red and bold on each side.
                      if (field.get(frontendInfo) != field.get(backendInfo)) {
                        foreground = JBColor.RED
                        font = font.deriveFont(Font.BOLD)
                      }
                    }
                  }
                }
              }

              panel {
                row {
                  text("Backend version").bold()
                }
                for (field in fieldsToCheck) {
                  row {
                    text("${field.name} = ").gap(RightGap.SMALL)
                    text("${field.get(backendInfo)}").applyToComponent {
                      if (field.get(frontendInfo) != field.get(backendInfo)) {
                        foreground = JBColor.RED
                        font = font.deriveFont(Font.BOLD)
                      }
                    }
                  }
                }
              }
            }
          }
          // Tab title is the simple class name, e.g. "com.x.FooSettings" becomes "FooSettings".
          tabs.addTab(frontendInfo.implementationClassName.substringAfterLast('.'), mismatchPanel)
          return
        }
      }

      // When both sides exist and matched, the frontend info is used. Otherwise the side that
      // exists is used, and the entry `check` guarantees one does.
      val commonInfo = (frontendInfo ?: backendInfo)!!
      val editor = RdInternalDialogUtils.buildEditor(project) {
        // Snippet shows the `@State` name followed by the fully qualified class name.
        append("@State(\"${commonInfo.name}\")").appendLine()
        append(commonInfo.implementationClassName)
      }
      val component = panel {
        group("General Info") {
          row {
            text(if (isApplicationLevel) "Application-level settings" else "Project-level settings")
          }
          row {
            cell(editor.component).align(AlignX.FILL)
          }
        }

        group("Essentials") {
          if (commonInfo.isPersistentStateComponent) {
            row {
              icon(AllIcons.General.GreenCheckmark).gap(RightGap.SMALL)
              text("Implements <code>PersistentStateComponent</code>")
            }
          } else {
            row {
              icon(AllIcons.General.Error).gap(RightGap.SMALL)
              text("Doesn't implement <code>PersistentStateComponent</code>, synchronization is not supported")
            }
          }

          // The same guidance comment is attached whether or not `noStateLoaded` is defined.
          row {
            val comment = "Make sure that <code>loadState()</code> and <code>noStateLoaded()</code> methods are implemented correctly, i.e. all values are changed or reset to the defaults. See <code>CodeInsightSettings()</code> or <code>ReaderModeSettingsImpl</code> for an example."
            if (commonInfo.isNoStateLoadedDefined) {
              icon(AllIcons.General.GreenCheckmark).gap(RightGap.SMALL)
              text("<code>noStateLoaded</code> is defined")
                .comment(comment)
            } else {
              icon(AllIcons.General.Error).gap(RightGap.SMALL)
              text("<code>noStateLoaded</code> is not defined.")
                .comment(comment)
            }
          }

          if (commonInfo.providerClassName != null) {
            row {
              icon(AllIcons.General.GreenCheckmark).gap(RightGap.SMALL)
              text("Registered in <code>${commonInfo.providerClassName}</code>")
            }
            checkDotsInInfoProvider(commonInfo)
          } else {
            row {
              icon(AllIcons.General.Error).gap(RightGap.SMALL)
              text("Not found in any <code>RemoteSettingInfoProvider</code>. Register a new provider with <code>${commonInfo.name}</code>" +
                   " or add to an existing one.")
            }
          }

          // The sync mode arrives as a string and is parsed with `valueOf`. An unknown name
          // becomes null and is reported as an error row instead of throwing.
          if (commonInfo.syncMode != null) {
            val syncDirection = try {
              RemoteSettingInfo.Direction.valueOf(commonInfo.syncMode!!)
            } catch (e: IllegalArgumentException) {
              null
            }
            row {
              if (syncDirection == null) {
                icon(AllIcons.General.Error).gap(RightGap.SMALL)
                text("Unknown sync direction: <code>${commonInfo.syncMode}</code>")
              } else {
                // Application-level settings are expected to start from the frontend and
                // project-level settings from the backend. Any other valid direction is only a
                // warning.
                val expectedDirection = if (isApplicationLevel) RemoteSettingInfo.Direction.InitialFromFrontend
                                        else RemoteSettingInfo.Direction.InitialFromBackend
                if (syncDirection == expectedDirection) {
                  icon(AllIcons.General.GreenCheckmark).gap(RightGap.SMALL)
                  text("Recommended sync direction: <code>$syncDirection</code>")
                } else {
                  icon(AllIcons.General.Warning).gap(RightGap.SMALL)
                  text("Sync direction is <code>$syncDirection</code>, but <code>$expectedDirection</code> is recommended." +
                       " Change it, unless you have exact reasons why you want to use a different sync mode.")
                }
              }
            }
          } else if (commonInfo.providerClassName != null && !commonInfo.providerHasFieldKeys) {
            // Reached only when no sync mode was found, a provider was found, and the provider has
            // no per-field keys. With field keys, the warning below covers the case instead.
            row {
              icon(AllIcons.General.Error).gap(RightGap.SMALL)
              text("No info found in <code>${commonInfo.providerClassName?.substringAfterLast('.')}</code> for <code>${commonInfo.name}</code>." +
                   " Add an entry to <code>getRemoteSettingsInfo()</code> method.")
            }
          }

          if (commonInfo.providerHasFieldKeys) {
            row {
              icon(AllIcons.General.Warning).gap(RightGap.SMALL)
              text("Found info for separate setting fields (e.g. <code>${commonInfo.name}.someField</code>)." +
                   " Check that synchronization direction is correct for all of them.")
            }
          }

          row {
            // Name of the extension point matching the level, shown in the registration check.
            val epName = if (isApplicationLevel) "applicationSettings" else "projectSettings"
            if (commonInfo.isRegisteredAsSettings) {
              icon(AllIcons.General.GreenCheckmark).gap(RightGap.SMALL)
              text("Registered as a <code>&lt;${epName}&gt;</code>")
            } else {
              icon(AllIcons.General.Error).gap(RightGap.SMALL)
              text("Not registered as a <code>&lt;${epName}&gt;</code>")
            }
          }
        }

        group("PluginId") {
          // Three outcomes when both sides exist: the ids are equal; the ids are cross-mapped; or
          // neither. For example, frontend "A" and backend "B" count as mapped only if the
          // backend's mapping is "A" and the frontend's mapping is "B".
          if (frontendInfo != null && backendInfo != null) {
            if (frontendInfo.pluginId == backendInfo.pluginId) {
              row {
                icon(AllIcons.General.GreenCheckmark).gap(RightGap.SMALL)
                text("PluginIds are the same: <code>${frontendInfo.pluginId}</code>")
              }
            } else if (frontendInfo.pluginId == backendInfo.pluginIdMapping && backendInfo.pluginId == frontendInfo.pluginIdMapping) {
              row {
                icon(AllIcons.General.GreenCheckmark).gap(RightGap.SMALL)
                text("PluginIds are different: <code>${frontendInfo.pluginId}</code> and <code>${backendInfo.pluginId}</code>," +
                     " but the correct mapping is found in <code>${commonInfo.providerClassName?.substringAfterLast('.')}</code>")
              }
            } else {
              row {
                icon(AllIcons.General.Warning).gap(RightGap.SMALL)
                text("PluginIds are different: <code>${frontendInfo.pluginId}</code> and <code>${backendInfo.pluginId}</code>")
              }

              row {
                text("Add this method to your RemoteSettingInfoProvider:").bold()
              }
              row {
                val editor = RdInternalDialogUtils.buildEditor(project) {
                  append("override fun getPluginIdMapping(endpoint: Endpoint) = when (endpoint) {").appendLine()
                  // Suggested mapping: on the backend endpoint, the backend-prefixed key maps to
                  // the frontend id; on any other endpoint, the frontend-prefixed key maps to the
                  // backend id.
                  append("    Endpoint.Backend -> mapOf(\"${backendInfo.pluginId}.${commonInfo.name}\" to \"${frontendInfo.pluginId}\")").appendLine()
                  append("    else -> mapOf(\"${frontendInfo.pluginId}.${commonInfo.name}\" to \"${backendInfo.pluginId}\")").appendLine()
                  append("}")
                }

                cell(editor.component)
              }
            }
          } else {
            // Only one side has the component, so each side's id is printed, or a red note marks
            // the missing side.
            row {
              if (frontendInfo != null) {
                text("<b>Frontend pluginId:</b> <code>${frontendInfo.pluginId}</code>")
              } else {
                text("Settings are not found on frontend").applyToComponent {
                  foreground = JBColor.RED
                }
              }
            }

            row {
              if (backendInfo != null) {
                text("<b>Backend pluginId:</b> <code>${backendInfo.pluginId}</code>")
              } else {
                text("Settings are not found on backend").applyToComponent {
                  foreground = JBColor.RED
                }
              }
            }
          }
        }

        // These checks read only `isPerClientService` and `isPerClientState`, and each produces a
        // pass or error row.
        group("Code With Me") {
          row {
            icon(AllIcons.General.Information).gap(RightGap.SMALL)
            text("Check this section only if you want your settings to be synchronized in Code With Me." +
                 " If you need to support only Remote Development case, you can ignore everything below.").bold()
          }

          row {
            if (commonInfo.isPerClientService) {
              icon(AllIcons.General.GreenCheckmark).gap(RightGap.SMALL)
              text("Registered as a per-client service")
            } else {
              icon(AllIcons.General.Error).gap(RightGap.SMALL)
              text("Not a per-client service. Convert light service to an XML declaration" +
                   "and add <code>client=\"all\"</code>.")
            }
          }

          row {
            if (commonInfo.isPerClientState) {
              icon(AllIcons.General.GreenCheckmark).gap(RightGap.SMALL)
              text("Has <code>@State(perClient = true)</code>")
            } else {
              icon(AllIcons.General.Error).gap(RightGap.SMALL)
              text("<code>@State</code> annotation is not marked as per-client." +
                   " Add <code>@State(..., perClient = true)</code>")
            }
          }
        }
      }

      // Project-level tabs get the project icon, application-level tabs get none; the tooltip
      // names the level.
      val tabIcon = if (isApplicationLevel) null else AllIcons.General.ProjectConfigurable
      val tabTip = if (isApplicationLevel) "Application-level settings" else "Project-level settings"
      tabs.addTab(commonInfo.implementationClassName.substringAfterLast('.'), tabIcon, component, tabTip)
    }

    /**
     * Iterating `keys + keys` gives an ordered set: frontend names first, then backend-only names,
     * without duplicates. A class present at both levels gets two tabs.
     */
    override fun createCenterPanel(): JComponent {
      val tabs = JBTabbedPane()
      (frontendAppInfo.keys + backendAppInfo.keys).forEach { componentName ->
        addInfoTab(tabs, frontendAppInfo[componentName], backendAppInfo[componentName], true)
      }
      (frontendProjectInfo.keys + backendProjectInfo.keys).forEach { componentName ->
        addInfoTab(tabs, frontendProjectInfo[componentName], backendProjectInfo[componentName], false)
      }

      return panel {
        row {
          icon(AllIcons.General.Information).gap(RightGap.SMALL)
          text("If you don't see your settings component here, probably it is a light service and it is not loaded yet.").bold()
        }
        row {
          cell(tabs).align(Align.FILL)
        }
      }
    }

    /**
     * Only the OK button is offered, since the dialog is informational.
     */
    override fun createActions(): Array<out Action> {
      return arrayOf(okAction)
    }
  }

  // `update` touches only the presentation, so it may run on a background thread.
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  // The action is always enabled and visible, with or without an open project.
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = true
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without a project in the event, the default project is used for both the stored name and the
    // dialogs.
    val project = e.project ?: ProjectManager.getInstance().defaultProject
    // The stored name may be null on first use.
    val inputDialog = SettingsSyncHelperActionActionPerformedInputDialogClosure(project, PropertiesComponent.getInstance(project).getValue(LAST_CHOSEN_SETTINGS_NAME))
    // Cancelling leaves the stored name unchanged and sends nothing to the backend.
    if (!inputDialog.showAndGet()) return

    // After OK, the input string is assumed non-null.
    val name = inputDialog.inputString!!
    PropertiesComponent.getInstance(project).setValue(LAST_CHOSEN_SETTINGS_NAME, name)
    // The default project has no rd project id, so the backend receives null and is queried
    // without a project.
    val projectId = if (!project.isDefault) project.getRdProjectId() else null
    val args = HelperInfoArgs(name, projectId)
    // The task and its result subscription use `Lifetime.Eternal`, so neither is cancelled when
    // the action ends. A success opens the dialog with the backend value. Any other result is
    // logged, passing the error only when it is a `Fault`.
    frontendAppSession.protocol.settingsModel.collectHelperInfo.start(Lifetime.Eternal, args).result.advise(Lifetime.Eternal) { rdTaskResult ->
      when (rdTaskResult) {
        is RdTaskResult.Success -> HelperDialog(project, name, rdTaskResult.value).show()
        else -> logger.error("Failed to get helper info from backend", (rdTaskResult as? RdTaskResult.Fault)?.error)
      }
    }
  }
}
