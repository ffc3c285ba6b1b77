// Stand-in for the protocol's patch items of the backend's dumb mode: the backend turns the frontend
// project's dumb mode on or off, and tells why an action could not run while dumb.
package com.jetbrains.rd.ide.model

data class RdToggleDumbMode(val projectId: RdProjectId, val enabled: Boolean) : RdPatchItem

data class RdDumbModeNotification(val projectId: RdProjectId, val message: String, val actionId: String?) : RdPatchItem
