/*
 * Supplies the thin client's settings dialogs and mirrors each dialog's lifecycle onto a remote
 * settings session. Every factory overload builds the private SettingsDialog subclass, whose
 * constructors store the project and then call initialize. initialize fires the session's show
 * signal, and applyAndClose and doCancelAction fire apply or cancel after the base behaviour has
 * run. The remote session is looked up again on each call, through the frontend app session and
 * ThinClientRemoteSettingsManager, keyed by the stored project. A signal is skipped when the
 * frontend session, the remote session or the signal itself is absent.
 */
package com.jetbrains.thinclient.options

import com.intellij.openapi.Disposable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.options.newEditor.SettingsDialogFactory
import com.intellij.openapi.options.newEditor.SpotlightPainter
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.codeWithMeUnattendedHostControlModel
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.protocol.IPermittedModalities
import com.jetbrains.thinclient.getFrontendAppSessionOrNull

import java.awt.AWTEvent
import java.awt.Component

import javax.swing.JComponent

/**
 * Registered as the SettingsDialogFactory, so every settings dialog the platform creates through
 * it becomes a ThinClientSettingsDialog.
 */
internal class ThinClientSettingsDialogFactory : SettingsDialogFactory() {
  override fun create(
    project: Project?,
    key: String,
    configurable: Configurable,
    showApplyButton: Boolean,
    showResetButton: Boolean,
  ): DialogWrapper {
    return ThinClientSettingsDialog(project, key, configurable, showApplyButton, showResetButton)
  }

  override fun create(
    parent: Component,
    key: String,
    configurable: Configurable,
    showApplyButton: Boolean,
    showResetButton: Boolean,
  ): DialogWrapper {
    return ThinClientSettingsDialog(parent, key, configurable, showApplyButton, showResetButton)
  }

  override fun create(
    project: Project,
    groups: List<ConfigurableGroup>,
    configurable: Configurable?,
    filter: String?,
  ): DialogWrapper {
    return ThinClientSettingsDialog(project, groups, configurable, filter)
  }

  /**
   * Each constructor must assign project before calling initialize, because initialize reaches
   * getRemoteSession, which reads project.
   */
  private class ThinClientSettingsDialog : SettingsDialog {
    /**
     * Stays null for dialogs opened from a parent component, so their remote-session lookup passes
     * a null project to the manager.
     */
    private val project: Project?

    constructor(project: Project?, key: String, configurable: Configurable, showApplyButton: Boolean, showResetButton: Boolean)
      : super(project, key, configurable, showApplyButton, showResetButton) {
      this.project = project
      initialize(null)
    }

    constructor(parent: Component, key: String, configurable: Configurable, showApplyButton: Boolean, showResetButton: Boolean)
      : super(parent, key, configurable, showApplyButton, showResetButton) {
      this.project = null
      initialize(null)
    }

    constructor(project: Project, groups: List<ConfigurableGroup>, configurable: Configurable?, filter: String?)
      : super(project, groups, configurable, filter) {
      this.project = project
      initialize(groups)
    }

    /**
     * groups is non-null only when the grouped-settings constructor calls this; the other two
     * constructors pass null.
     */
    private fun initialize(groups: List<ConfigurableGroup>?) {
      // With no frontend app session, the modality permission is not touched, but the show lookup
      // below still runs and returns null.
      getFrontendAppSessionOrNull()?.apply {
        if (groups != null) {
          // Let the protocol keep pumping under this dialog's modality
          IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()
        }
      }

      getRemoteSession()?.let {
        // show is nullable on the session; return@let ends only this block, so a missing signal
        // just means nothing is fired.
        val show = it.show ?: return@let
        show.fire()
      }
    }

    /**
     * Replaces the platform's spotlight painter with FrontendSpotlightPainter and passes all four
     * arguments through unchanged.
     */
    override fun spotlightPainterFactory(project: Project?, target: JComponent, parent: Disposable, updater: (SpotlightPainter?) -> Unit): SpotlightPainter {
      return FrontendSpotlightPainter(project, target, parent, updater)
    }

    override fun dispose() {
      super.dispose()
    }

    /**
     * The base apply-and-close runs first, so the remote apply signal fires only after the local
     * apply has been done.
     */
    override fun applyAndClose(scheduleSave: Boolean) {
      super.applyAndClose(scheduleSave)
      getRemoteSession()?.let {
        val apply = it.apply ?: return@let
        apply.fire()
      }
    }

    /**
     * The local cancel completes before the remote cancel signal fires, the same order used for
     * apply.
     */
    override fun doCancelAction(source: AWTEvent?) {
      super.doCancelAction(source)
      getRemoteSession()?.let {
        val cancel = it.cancel ?: return@let
        cancel.fire()
      }
    }

    /**
     * Returns null when there is no frontend app session; otherwise whatever the manager maps to
     * this dialog's project, which may be null.
     */
    private fun getRemoteSession(): RemoteSettingsSession? {
      val session = getFrontendAppSessionOrNull() ?: return null
      val settingsManager = ThinClientRemoteSettingsManager.getInstance(session)
      return settingsManager.getSessionForProject(project)
    }

    @Suppress("unused")
    private fun getRemoteControlSession(): RemoteControlSession? {
      val session = getFrontendAppSessionOrNull() ?: return null
      return session.protocol.codeWithMeUnattendedHostControlModel.session.value
    }
  }
}
