/*
 * Compares the locale and region the backend publishes on the settings model with the frontend's
 * own and, on a mismatch, asks the user how to reconcile them and restarts one or both processes.
 * extensionCreated subscribes for the model's lifetime and handles each non-null backend pair.
 * Registry flags and the process role (controller or not) decide which checks run. Language is
 * checked before region, so one update opens at most one dialog. The user's answer either pushes
 * the frontend's settings to the backend and restarts it, or adopts the backend's locale on the
 * frontend and restarts a process.
 */
package com.jetbrains.thinclient.settings

import com.intellij.icons.AllIcons
import com.intellij.ide.Region
import com.intellij.ide.RegionSettings
import com.intellij.l10n.LocalizationStateService
import com.intellij.l10n.LocalizationUtil
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.messages.MessageDialog
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.LocaleAndRegionModel
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.platform.util.applicationEx
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.pluginsSync.ThinClientPluginSyncProtocolHelper
import java.awt.BorderLayout
import java.util.Locale
import javax.swing.JComponent

/**
 * File-level logger for the mismatch info lines and for the error when the localization service is
 * missing.
 */
private val logger = logger<FrontendLocaleAndRegionExtListener>()

class FrontendLocaleAndRegionExtListener : RootExtListener<SettingsModel> {
  companion object {
    /**
     * Line width passed to every text and comment row in the language dialog, so long localized
     * messages wrap instead of stretching the dialog.
     */
    private const val MAX_LINE_LENGTH = 55
  }

  // adviseNotNull skips null values, so nothing happens until the backend has sent a locale and
  // region pair; the subscription ends with the lifetime.
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: SettingsModel) {
    model.backendLocaleAndRegion.adviseNotNull(lifetime) { (backendLocaleTag, backendRegionName) ->
      val frontendLocale = LocalizationUtil.getLocale()
      val frontendRegion = RegionSettings.getRegion()
      val backendLocale = Locale.forLanguageTag(backendLocaleTag) ?: Locale.ENGLISH
      // Null when the backend's region name matches no Region known here; the raw name is still
      // kept in MismatchInfo so it can be shown in the dialog.
      val backendRegion = Region.entries.firstOrNull { it.externalName() == backendRegionName }

      val mismatchInfo = MismatchInfo(
        backendLocale, frontendLocale, backendRegion, frontendRegion, backendRegionName
      )

      var showLanguageMismatch = isShowLanguageMismatch()
      var showRegionMismatch = isShowRegionMismatch(backendRegion, frontendRegion)

      when {
        // Tags are compared as plain strings, so backend "de" against frontend "de-DE" counts as a
        // mismatch even though the language is the same.
        showLanguageMismatch && backendLocaleTag != frontendLocale.toLanguageTag() -> {
          logger.info("Locale mismatch: frontendLocale=${frontendLocale.toLanguageTag()}, backendLocale=${backendLocaleTag}")
          // The controller gets the two-choice dialog that can change either side; other frontends
          // get a yes/no/cancel prompt that can only change the frontend.
          if (FrontendProcessInfo.isController()) {
            showRestartDialogLanguageRemoteDev(session, model, mismatchInfo)
          } else {
            showRestartDialogLanguageCodeWithMe(session, model, mismatchInfo)
          }
        }

        // Reached only when the language branch did not fire, because when takes the first true
        // branch.
        showRegionMismatch && backendRegionName != frontendRegion.externalName() -> {
          logger.info("Region mismatch: frontendRegion=${frontendRegion.externalName()}, backendRegion=${backendRegionName}")
          showRestartDialogRegion(session, model, mismatchInfo)
        }
      }
    }
  }

  // Enabled by default for the controller and disabled by default for other frontends, unless the
  // registry overrides this.
  private fun isShowLanguageMismatch(): Boolean {
    return if (FrontendProcessInfo.isController()) {
      Registry.`is`("rdct.restart.on.language.mismatch", true)
    } else {
      Registry.`is`("cwm.restart.on.language.mismatch", false)
    }
  }

  // Always false for non-controllers. A null backend region drops out of the list, so with an
  // unknown backend name and a NOT_SET frontend the result is false; backend NOT_SET with frontend
  // CHINA defers to the registry.
  private fun isShowRegionMismatch(backendRegion: Region?, frontendRegion: Region): Boolean {
    return when {
      FrontendProcessInfo.isController() -> listOfNotNull(backendRegion, frontendRegion).let {
        // An unset region on either side is ignored unless China is involved
        if (it.any { reg -> reg == Region.NOT_SET } && it.none { reg -> reg == Region.CHINA }) return false
        Registry.`is`("rdct.restart.on.region.mismatch", true)
      }

      else -> false
    }
  }

  // Prefers the display name from the available-locales map and falls back to the locale's English
  // language name; the returned pair is ordered frontend first.
  private fun getLanguageNames(mismatchInfo: MismatchInfo): Pair<String, String> {
    val locales = LocalizationUtil.getAllAvailableLocales()
    val frontendLanguage = locales.second[mismatchInfo.frontendLocale] ?: mismatchInfo.frontendLocale.getDisplayLanguage(Locale.ENGLISH)
    val backendLanguage = locales.second[mismatchInfo.backendLocale] ?: mismatchInfo.backendLocale.getDisplayLanguage(Locale.ENGLISH)

    return frontendLanguage to backendLanguage
  }

  private fun showRestartDialogLanguageRemoteDev(session: ClientAppSession, model: SettingsModel, mismatchInfo: MismatchInfo) {
    val (frontendLanguage, backendLanguage) = getLanguageNames(mismatchInfo)

    // Dialogs are built and shown on the EDT because the advise callback may run off it.
    getApplication().invokeLater {
      val dialog = createMismatchDialog(frontendLanguage, backendLanguage)
      when {
        // The first button (the frontend's language, index 0) gives true and pushes the frontend's
        // settings to the backend. The backend-language button or closing the dialog adopts the
        // backend locale and restarts the backend.
        dialog.showAndGet() -> applyToBackendAndRestartBoth(model, session)
        else -> applyToFrontendAndRestart(model, session, mismatchInfo, setBackendRegion = true)
      }
    }
  }

  // Only YES acts, by adopting the backend locale and restarting the frontend; the backend is
  // never told anything.
  private fun showRestartDialogLanguageCodeWithMe(session: ClientAppSession, model: SettingsModel, mismatchInfo: MismatchInfo) {
    val (frontendLanguage, backendLanguage) = getLanguageNames(mismatchInfo)

    val message = PlatformFrontendSplitBundle.message("dialog.text.cwm.client.locale.mismatch", frontendLanguage, backendLanguage)
    val title = PlatformFrontendSplitBundle.message("dialog.title.language.mismatch")

    getApplication().invokeLater {
      val messageResult = Messages.showYesNoCancelDialog(message, title, AllIcons.General.QuestionDialog)

      when (messageResult) {
        Messages.YES -> applyToFrontendAndRestart(model, session, mismatchInfo, setBackendRegion = false)
        else -> Unit // Do nothing on NO or CANCEL
      }
    }
  }

  private fun showRestartDialogRegion(session: ClientAppSession, model: SettingsModel, mismatchInfo: MismatchInfo) {
    // Guests skip the dialog when the backend's region is unknown; the controller still shows it,
    // with the raw backend name in quotes.
    if (FrontendProcessInfo.isGuest() && mismatchInfo.backendRegion == null) return

    val isRemoteDev = FrontendProcessInfo.isController()
    val frontendDisplayName = mismatchInfo.frontendRegion.displayName
    val backendDisplayName =
      mismatchInfo.backendRegion?.displayName ?: "\"${mismatchInfo.fallbackBackendRegionName}\""

    val title = PlatformFrontendSplitBundle.message("dialog.title.region.mismatch")
    val message = when {
      isRemoteDev -> PlatformFrontendSplitBundle.message("dialog.text.client.region.mismatch", frontendDisplayName, backendDisplayName)
      else -> PlatformFrontendSplitBundle.message("dialog.text.cwm.client.region.mismatch", frontendDisplayName, backendDisplayName)
    }

    getApplication().invokeLater {
      if (isRemoteDev) {
        // The controller gets no choice: after the info message, the frontend's region is always
        // pushed to the backend and the backend is restarted.
        Messages.showInfoMessage(message, title)
        applyToBackendAndRestartBoth(model, session)
      } else {
        val messageResult = Messages.showYesNoCancelDialog(message, title, AllIcons.General.QuestionDialog)

        when (messageResult) {
          Messages.YES -> applyToFrontendAndRestart(model, session, mismatchInfo, setBackendRegion = false)
          else -> Unit // Do nothing on NO or CANCEL
        }
      }
    }
  }

  // Sends the frontend's current locale and region, then restarts the backend without a second
  // confirmation.
  private fun applyToBackendAndRestartBoth(model: SettingsModel, session: ClientAppSession) {
    model.frontendLocaleAndRegion.set(LocaleAndRegionModel(
      LocalizationUtil.getLocale().toLanguageTag(),
      RegionSettings.getRegion().externalName()
    ))

    ThinClientPluginSyncProtocolHelper.requestBackendRestart(session.protocol, showConfirmationUi = false)
  }

  // If the localization service is absent, the error is logged and no restart happens.
  private fun applyToFrontendAndRestart(model: SettingsModel, session: ClientAppSession, mismatchInfo: MismatchInfo, setBackendRegion: Boolean) {
    val instance = LocalizationStateService.getInstance()
    if (instance == null) {
      logger.error("Failed to get LocalizationStateService, can't update frontend locale")
      return
    }
    instance.setSelectedLocale(mismatchInfo.backendLocale.toLanguageTag())

    // The value sent pairs the backend's locale with the frontend's region, and the backend is
    // restarted instead of the frontend.
    if (setBackendRegion) {
      model.frontendLocaleAndRegion.set(LocaleAndRegionModel(
        mismatchInfo.backendLocale.toLanguageTag(),
        RegionSettings.getRegion().externalName()
      ))
      ThinClientPluginSyncProtocolHelper.requestBackendRestart(session.protocol, showConfirmationUi = false)
    } else {
      // The frontend restarts so the newly selected locale takes effect.
      applicationEx.restart(true)
    }
  }

  // The button captions are the two language names, with the frontend's at index 0 as the default.
  private fun createMismatchDialog(
    frontendLanguage: String,
    backendLanguage: String
  ) = object : MessageDialog(
    null as Project?,
    PlatformFrontendSplitBundle.message(
      "dialog.title.rd.language.mismatch",
    ),
    arrayOf(frontendLanguage, backendLanguage),
    0,
    AllIcons.General.QuestionDialog
  ) {
    // Places the four text rows to the right of the question icon.
    override fun createCenterPanel(): JComponent = createIconPanel().apply {
      add(createMainComponent(), BorderLayout.CENTER)
    }

    private fun createMainComponent(): JComponent = panel {
      row {
        text(
          PlatformFrontendSplitBundle.message("dialog.text.rd.region.mismatch.your.language", frontendLanguage),
          MAX_LINE_LENGTH
        )
      }
      row {
        text(
          PlatformFrontendSplitBundle.message("dialog.text.rd.region.mismatch.backend.language", backendLanguage),
          MAX_LINE_LENGTH
        )
      }
      row {
        text(
          PlatformFrontendSplitBundle.message("dialog.text.rd.region.mismatch.text"),
          MAX_LINE_LENGTH
        )
      }
      row {
        comment(
          PlatformFrontendSplitBundle.message("dialog.text.rd.region.mismatch.comment"),
          MAX_LINE_LENGTH
        )
      }
    }
  }

  // Holds both sides' values for one update, plus the backend's raw region name for display when
  // backendRegion is null.
  private data class MismatchInfo(
    val backendLocale: Locale,
    val frontendLocale: Locale,
    val backendRegion: Region?,
    val frontendRegion: Region,
    val fallbackBackendRegionName: String
  )
}
