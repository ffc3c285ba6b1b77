/*
 * Exposes each client app session's patch engine through the session-scoped host service.
 */
package com.jetbrains.rdclient.patches

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.requests.PatchEngine

val ClientAppSession.engine: PatchEngine
  get() = FrontendPatchEngineHost.getInstance(this).engine
