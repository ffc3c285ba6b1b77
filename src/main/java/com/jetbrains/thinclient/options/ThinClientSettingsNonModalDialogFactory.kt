/*
 * Makes the platform's non-modal settings dialog factory return ThinClientSettingsNonModalDialog,
 * so those dialogs also report show, apply and cancel to the remote session.
 */
package com.jetbrains.thinclient.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.newEditor.SettingsNonModalDialog
import com.intellij.openapi.options.newEditor.SettingsNonModalDialogFactory
import com.intellij.openapi.project.Project

internal class ThinClientSettingsNonModalDialogFactory : SettingsNonModalDialogFactory() {
  override fun createDialog(
    project: Project,
    groups: List<ConfigurableGroup>,
    configurable: Configurable?,
    filter: String?,
  ): SettingsNonModalDialog {
    // All four arguments are passed straight to the dialog, which forwards them to
    // SettingsNonModalDialog.
    return ThinClientSettingsNonModalDialog(project, groups, configurable, filter)
  }
}
