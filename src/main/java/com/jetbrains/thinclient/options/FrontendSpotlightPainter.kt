/*
 * Paints the settings spotlight highlight and, when the project has a remote settings session,
 * also sends the search filter text to that session. update looks up the session on every call,
 * through the frontend app session and then the remote settings manager. With no session it acts
 * like the base painter. With a session it fires the filter text for remote configurables before
 * the normal local painting runs.
 */
package com.jetbrains.thinclient.options

import com.intellij.openapi.Disposable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.newEditor.SettingsFilter
import com.intellij.openapi.options.newEditor.SpotlightPainter
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.thinclient.getFrontendAppSessionOrNull

import javax.swing.JComponent

class FrontendSpotlightPainter(
  private val project: Project?,
  target: JComponent,
  parent: Disposable,
  updater: (SpotlightPainter) -> Unit
) : SpotlightPainter(target, updater) {
  override fun update(filter: SettingsFilter?, configurable: Configurable?, component: JComponent?) {
    val remoteSession = getRemoteSession()
    if (remoteSession == null) {
      super.update(filter, configurable, component)
      return
    }

    // Remote configurables and their group wrappers get the spotlight filter text through the remote session
    if (configurable == null || configurable is ThinClientRemoteConfigurable || configurable is ThinClientCompositeConfigurableGroupWrapper) {
      // A null configurable also fires here, and a null filter sends null text.
      remoteSession.updateSpotlights.fire(filter?.spotlightFilterText)
    }

    super.update(filter, configurable, component)
  }

  /**
   * Returns null when there is no frontend app session, or when the manager has no session for
   * this project, which may itself be null.
   */
  private fun getRemoteSession(): RemoteSettingsSession? {
    return getFrontendAppSessionOrNull()?.let { session ->
      ThinClientRemoteSettingsManager.getInstance(session).getSessionForProject(project)
    }
  }

}
