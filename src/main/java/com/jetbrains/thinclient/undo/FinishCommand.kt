/*
 * Wraps a command-finish patch descriptor as a sendable command item.
 */
package com.jetbrains.thinclient.undo

import com.jetbrains.rd.ide.model.RdPatchCmdFinish

internal class FinishCommand(item: RdPatchCmdFinish) : SendableCommandItem<RdPatchCmdFinish>(item)
