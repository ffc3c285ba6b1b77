// Stand-in for the protocol model of the UI settings kept alike on both sides: the new-UI flag, the
// UI scale and the data-sharing consent.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.Signal

class SyncedSettingsModel {
  val isNewUiEnabledOnBackend: IOptProperty<Boolean> = RdOptionalProperty()
  val ideScaleOnBackend: IOptProperty<Float> = RdOptionalProperty()
  val dataSharingEnabled = Signal<Boolean>()
}

val IProtocol.syncedSettingsModel: SyncedSettingsModel get() = getOrCreateExtension(SyncedSettingsModel::class, ::SyncedSettingsModel)
