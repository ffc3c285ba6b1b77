// Stand-in for the protocol model of a project's debug sessions: the ports each session (by the lux
// id of its panel) offers to forward.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.ViewableMap

class DebuggerModel {
  val pfSessions = ViewableMap<Int, SessionPortForwarding>()
}

fun getDebuggerModel(solution: Solution): DebuggerModel = solution.getOrCreateExtension(DebuggerModel::class, ::DebuggerModel)
