// Stand-in for the protocol model of the settings both sides share: the UI language and region of
// each side, which projects are ready for settings sync, and the settings-sync helper's report.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property

data class LocaleAndRegionModel(val localeTag: String, val regionName: String)

data class HelperInfoArgs(val name: String, val projectId: RdProjectId?)

/** What the helper finds out about a settings component of one side. */
data class HelperSettingsInfo(
  val name: String,
  val implementationClassName: String,
  val isPersistentStateComponent: Boolean,
  val isNoStateLoadedDefined: Boolean,
  val providerClassName: String?,
  val providerHasFieldKeys: Boolean,
  val allProviderKeys: List<String>,
  val syncMode: String?,
  val isRegisteredAsSettings: Boolean,
  val isPerClientService: Boolean,
  val isPerClientState: Boolean,
  val pluginId: String?,
  val pluginIdMapping: String?,
)

data class HelperInfoResult(val applicationInfo: List<HelperSettingsInfo>, val projectInfo: List<HelperSettingsInfo>)

class SettingsModel {
  val backendLocaleAndRegion = Property<LocaleAndRegionModel?>(null)
  val frontendLocaleAndRegion = Property<LocaleAndRegionModel?>(null)
  /** Whether the backend's push-to-hint mode (hints shown while Ctrl is held) is on. */
  val pushToHintEnabled = com.jetbrains.rd.util.reactive.OptProperty<Boolean>()
  /** The projects whose settings sync is ready, by backend id. */
  val projectIsReady: MutableMap<RdProjectId?, Boolean> = java.util.Collections.synchronizedMap(LinkedHashMap())
  val collectHelperInfo = RdCall<HelperInfoArgs, HelperInfoResult>()
}

val IProtocol.settingsModel: SettingsModel get() = getOrCreateExtension(SettingsModel::class, ::SettingsModel)
