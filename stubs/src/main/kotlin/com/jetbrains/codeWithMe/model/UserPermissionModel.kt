// Stand-in for the protocol model of the access a host grants this client: a value per kind of
// access level (its name), the highest ordinal granted; and the client's request to write files.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.util.reactive.ViewableMap

class UserPermissionModel {
  val accessLevels = ViewableMap<String, Int>()

  /** The client asks to write the files. */
  val requestWriting = RdCall<List<RdFileId>, Unit>()
}

val IProtocol.userPermissionModel: UserPermissionModel get() = getOrCreateExtension(UserPermissionModel::class, ::UserPermissionModel)
