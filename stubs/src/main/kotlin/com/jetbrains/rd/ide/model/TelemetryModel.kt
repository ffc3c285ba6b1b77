// Stand-in for the protocol model by which the backend hands its encoded telemetry to the client.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Signal

class TelemetryModel {
  val telemetryToClient = Signal<ByteArray>()
}
