/*
 * Sends the frontend's current locale and region to the backend whenever either one changes. Both
 * listener callbacks run one update, which writes the two values together as one model object on
 * the app session's settings protocol.
 */
package com.jetbrains.thinclient.settings

import com.intellij.ide.RegionSettings
import com.intellij.l10n.LocalizationListener
import com.intellij.l10n.LocalizationUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.LocaleAndRegionModel
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.thinclient.getFrontendAppSessionOrNull

private val logger = logger<FrontendLocaleAndRegionListener>()

internal class FrontendLocaleAndRegionListener : RegionSettings.RegionSettingsListener, LocalizationListener {
  override fun regionChanged() {
    updateModel()
  }

  override fun localeChanged() {
    updateModel()
  }

  // With no application session, this only logs at trace level. The locale and region are read on
  // the calling thread, and only the protocol write is handed to the UI thread through
  // invokeLaterIfNeeded.
  private fun updateModel() {
    val appSession = getFrontendAppSessionOrNull()
    if (appSession == null) {
      if (logger.isTraceEnabled) logger.trace("Failed to get application session, will not send locale and region settings to the backend")
      return
    }

    val region = RegionSettings.getRegion()
    val locale = LocalizationUtil.getLocale(true)
    UIUtil.invokeLaterIfNeeded {
      appSession.protocol.settingsModel.frontendLocaleAndRegion.set(
        LocaleAndRegionModel(
          locale.toLanguageTag(),
          region.externalName()
        )
      )
    }
  }
}
