/*
 * Immutable pairing of a status label kind with its text.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter

import com.jetbrains.rd.platform.codeWithMe.unattendedHost.StatusLabelKind

data class StatusLabelUpdate(val kind: StatusLabelKind, val content: String)
