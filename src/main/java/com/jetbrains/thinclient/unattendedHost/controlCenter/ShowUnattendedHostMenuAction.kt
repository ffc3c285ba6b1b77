/*
 * Declares shared keys for the unattended host menu: data keys for a popup and its parent
 * component, and a user-data key holding a project.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Key

import javax.swing.JComponent

private const val WIDTH = 500

private const val HEIGHT = 430

val BCC_POPUP_KEY: DataKey<JBPopup> = DataKey.create("gtw_bcc_popup")

val BCC_PARENT_COMPONENT: DataKey<JComponent> = DataKey.create("gtw_bcc_parent_component")

val projectKey: Key<Project> = Key.create<Project>("UnattendedHostMenuLabelAction.project")
