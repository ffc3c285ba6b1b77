/*
 * Hosts one patch engine per client app session and turns each patch the engine emits into an
 * apply-patch request on the session's async request executor.
 */
package com.jetbrains.rdclient.patches

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.requests.PatchEngineHost
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdclient.requests.FrontendApplyPatchRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor

class FrontendPatchEngineHost(private val session: ClientAppSession) : LifetimedService(),
                                                                               PatchEngineHost {
  companion object {
    fun getInstance(session: ClientAppSession): FrontendPatchEngineHost = session.service()
  }

  /**
   * The engine is built with the session and sendPatch, so every patch it sends out goes through
   * sendPatch below.
   */
  override val engine: RdPatchEngine = RdPatchEngine(session, this::sendPatch)

  private val requestExecutor = FrontendAsyncRequestExecutor.getInstance(session)

  private fun sendPatch(patchWithMetadata: RdPatchWithMetadata) {
    // Only the patch itself is forwarded and its metadata is dropped; the third argument is passed
    // as null.
    val request = FrontendApplyPatchRequest(patchWithMetadata.patch, session, null)
    requestExecutor.submitRequest(request)
  }
}
