// Stand-in for the protocol model of diagnostics between the client and the backend: each side may
// ask the other for its logs (answered with the name and id of a file to fetch), and the client asks
// for the fingerprints of the backend's sessions.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import java.util.UUID

/** A logs archive offered for fetching through file transmission. */
data class LogFileData(val name: String, val uuid: UUID)

data class FingerprintsData(val fingerprints: List<String>)

class CodeWithMeDiagnosticsModel {
  /** The backend asks the client for its logs; null: the user declined. */
  val getLogsFromClient = RdCall<Unit, LogFileData?>()
  /** The client asks the backend for its logs. */
  val getLogsFromHost = RdCall<Unit, LogFileData>()
  val getFingerprints = RdCall<Unit, FingerprintsData>()
}

val IProtocol.codeWithMeDiagnosticsModel: CodeWithMeDiagnosticsModel get() = getOrCreateExtension(CodeWithMeDiagnosticsModel::class, ::CodeWithMeDiagnosticsModel)
