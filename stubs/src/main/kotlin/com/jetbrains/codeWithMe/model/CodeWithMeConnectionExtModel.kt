// Stand-in for the protocol model of the connection between a controlling client and its backend.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.Signal

class CodeWithMeConnectionExtModel {
  /** The client closed the project with this id. */
  val closeProject = Signal<RdProjectId>()
}

val IProtocol.codeWithMeConnectionExtModel: CodeWithMeConnectionExtModel
  get() = getOrCreateExtension(CodeWithMeConnectionExtModel::class, ::CodeWithMeConnectionExtModel)
