// Stand-in for the protocol model by which a backend customizes how the client asks about exiting.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.VoidSignal

/** A value the backend may leave unset. */
class RdOptional<T>(val valueOrNull: T?)

data class GatewayExitCustomizationInfo(
  val key: String,
  val title: String,
  val text: String,
  val exitSilently: Boolean,
  val primaryActionButtonText: String,
  val secondaryActionButtonText: String?,
  val thirdActionButtonText: String?,
  val primaryActionWillExit: RdOptional<Boolean>?,
  val secondaryActionWillExit: RdOptional<Boolean>?,
  val thirdActionWillExit: RdOptional<Boolean>?,
)

class GatewayCustomizationModel {
  val exitCustomizationInfo = Property<GatewayExitCustomizationInfo?>(null)
  val exitCall = VoidSignal()
  val exitPrimaryAction = VoidSignal()
  val exitSecondaryAction = VoidSignal()
  val exitThirdAction = VoidSignal()
  val clientBranding = com.jetbrains.rd.util.reactive.OptProperty<GatewayClientBranding>()
  val backendControlCenterUi = BackendControlCenterUi()
}

fun getGatewayCustomizationModel(solution: Solution): GatewayCustomizationModel =
  solution.getOrCreateExtension(GatewayCustomizationModel::class, ::GatewayCustomizationModel)

val Solution.gatewayCustomizationModel: GatewayCustomizationModel @JvmName("gatewayCustomizationModelOf") get() = getGatewayCustomizationModel(this)
