package com.jetbrains.rdclient.patches

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.ide.requests.PatchEngine

/**
 * Runs the action in an accumulating session of its own and returns what it changed as a patch,
 * which then belongs to the caller (it is not sent). Must not be called under another patch, since
 * the same changes would then be sent twice. A session that the action left open is closed.
 */
fun PatchEngine.recordChanges(description: String, action: ChangeScope.() -> Unit): RdPatch {
  softAssertThereIsNoActivePatch("recordChanges must not be called under another patch: $description")
  // Read before opening. If a patch was already active, the finally block leaves every session
  // alone.
  val alreadyOpened = hasActivePatch
  try {
    openAccumulatingSession(speculative = false, description).use {
      it.session.changeScope.action()
      // Returning inside use closes this session before the finally check runs.
      return it.session.buildPatchAndClear()
    }
  }
  finally {
    if (!alreadyOpened && hasActivePatch) {
      logger<PatchEngine>().error("There are unclosed accumulating sessions after recordChanges. Close them forcibly")
      // Closes one session per pass until none is active.
      while (hasActivePatch) closeCurrentSession("Wrong dispose ordering: $description")
    }
  }
}
