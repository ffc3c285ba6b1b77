// Stand-in for the protocol models of the action timestamps of forwarded ports: the port or the
// port suggestion an action was asked for.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.ActionTimestampModel
import java.util.UUID

data class PortIdTimestampModel(val portId: RdPortId) : ActionTimestampModel()

data class SuggestionTimestampModel(val suggestionId: UUID) : ActionTimestampModel()
