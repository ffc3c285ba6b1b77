/*
 * Runs the layout-code file write inside recordChanges, so its edits are captured as a patch under
 * the command name. That patch is then submitted to the session's async request executor as an
 * apply-patch request.
 */
package com.jetbrains.thinclient.actions

import com.intellij.codeInsight.actions.AbstractLayoutCodeProcessorWriteInterceptor
import com.intellij.openapi.project.Project
import com.jetbrains.rdclient.patches.recordChanges
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.requests.FrontendApplyPatchRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor

class FrontendLayoutCodeProcessorWriteInterceptor : AbstractLayoutCodeProcessorWriteInterceptor() {
  override fun runFileWrite(runnable: Runnable, project: Project, commandName: String) {
    // This one application session both records the patch and receives the request.
    val sessionForPatch = project.frontendProjectSession.appSession
    // The runnable runs inside recordChanges, and only the edits it makes go into rdPatch.
    val rdPatch = sessionForPatch.engine.recordChanges(commandName) { runnable.run() }
    FrontendAsyncRequestExecutor.getInstance(sessionForPatch).submitRequest(
      FrontendApplyPatchRequest(rdPatch, sessionForPatch, null))
  }
}
