package com.intellij.platform.frontend.split.connection

import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdCodeWithMeProject
import com.jetbrains.rd.ide.model.Solution

/**
 * Keys under which a project opened from a backend keeps its connection.
 */
object FrontendProjectKeys {
  /**
   * The solution is set before the project initializes, the protocol only when opening finishes. A
   * project may hold a solution while its protocol is still null.
   */
  val protocolKey: Key<IProtocol> = Key.create("frontend.project.protocol")
  val solutionKey: Key<Solution> = Key.create("frontend.project.solution")
  val projectRdCodeWithMe: Key<RdCodeWithMeProject> = Key.create("frontend.project.rdCodeWithMeProject")
}
