/*
 * The non-modal settings dialog forwards its shown, applied and cancelled hooks to the show, apply
 * and cancel signals of the remote settings session. Each hook runs the base hook first and then
 * fires the matching signal if one exists. The session is looked up again on each hook through the
 * frontend app session and ThinClientRemoteSettingsManager.
 */
package com.jetbrains.thinclient.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.newEditor.SettingsNonModalDialog
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.thinclient.getFrontendAppSessionOrNull

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class ThinClientSettingsNonModalDialog(
  project: Project,
  groups: List<ConfigurableGroup>,
  configurable: Configurable?,
  filter: String?,
) : SettingsNonModalDialog(project, groups, configurable, filter) {
  /**
   * Signals show only after the base onShown has finished, so the remote side hears about it once
   * the dialog is up.
   */
  override fun onShown() {
    super.onShown()
    getRemoteSession()?.let {
      val show = it.show ?: return@let
      show.fire()
    }
  }

  override fun afterApply() {
    super.afterApply()
    getRemoteSession()?.let {
      val apply = it.apply ?: return@let
      apply.fire()
    }
  }

  override fun afterCancel() {
    super.afterCancel()
    getRemoteSession()?.let {
      val cancel = it.cancel ?: return@let
      cancel.fire()
    }
  }

  /**
   * Uses the project inherited from SettingsNonModalDialog; returns null when no frontend app
   * session exists.
   */
  private fun getRemoteSession(): RemoteSettingsSession? {
    val session = getFrontendAppSessionOrNull() ?: return null
    val settingsManager = ThinClientRemoteSettingsManager.getInstance(session)
    return settingsManager.getSessionForProject(project)
  }
}
