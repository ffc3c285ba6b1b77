// Stand-in for the protocol model by which a light client asks the host to open the project it has
// open locally, under the ids the client gave it.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall

data class IjLightProjectRequest(val path: String, val rdProjectId: RdProjectId, val kernelProjectId: String)

class IjLightModel {
  /** Answers whether the host opened the project. */
  val initLightProject = RdCall<IjLightProjectRequest, Boolean>()
}

val IProtocol.ijLightModel: IjLightModel get() = getOrCreateExtension(IjLightModel::class, ::IjLightModel)
