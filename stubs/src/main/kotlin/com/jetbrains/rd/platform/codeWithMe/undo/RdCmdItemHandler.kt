// Stand-in for the remote-development platform's handler of the command steps of a patch: the other
// side's command starts and finishes; one command is open at a time.
package com.jetbrains.rd.platform.codeWithMe.undo

import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdPatchCmdFinish
import com.jetbrains.rd.ide.model.RdPatchCmdStart
import com.jetbrains.rd.platform.undo.RdCmdModelSupport

class RdCmdItemHandler(val modelSupport: RdCmdModelSupport) {
  private var openCommand: RdPatchCmdStart? = null

  fun perform(item: RdCmdItem) {
    when (val descriptor = item.descriptor) {
      is RdPatchCmdStart -> {
        check(openCommand == null) { "Command ${openCommand?.name} is still open" }
        openCommand = descriptor
      }
      is RdPatchCmdFinish -> {
        checkNotNull(openCommand) { "No command to finish" }
        openCommand = null
      }
    }
  }
}
