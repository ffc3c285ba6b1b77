/*
 * Wraps an RdPatchCmdStart item as a sendable command item.
 */
package com.jetbrains.thinclient.undo

import com.jetbrains.rd.ide.model.RdPatchCmdStart

class StartCommand(item: RdPatchCmdStart) : SendableCommandItem<RdPatchCmdStart>(item) {
}
