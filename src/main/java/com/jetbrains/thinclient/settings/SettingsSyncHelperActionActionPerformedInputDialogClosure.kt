/*
 * Input dialog with a fixed prompt and title, no icon and no validator, prefilled with the given
 * text.
 */
package com.jetbrains.thinclient.settings

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

class SettingsSyncHelperActionActionPerformedInputDialogClosure internal constructor(project: Project, text: String?) : Messages.InputDialog(project, "Enter component name or class name",
                                                                                                                  "Settings Sync Helper", null, text, null) {
}
