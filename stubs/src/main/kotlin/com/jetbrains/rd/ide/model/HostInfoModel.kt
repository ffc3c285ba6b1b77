// Stand-in for the protocol model in which the backend tells which product and system it runs.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.OptProperty

data class HostIdeInfo(val productCode: String, val osName: String, val osVersion: String, val licenseMetadata: String?)

class HostInfoModel {
  val hostIdeInfo = OptProperty<HostIdeInfo>()
}
