/*
 * Answers the protocol model's auth-data calls on the client by handing each request's provider id
 * and payload to the session's GenericAuthService and wrapping its answer in an AuthModelResponse.
 */
package com.jetbrains.thinclient.auth

import com.intellij.auth.GenericAuthService
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.jetbrains.rd.ide.model.AuthModelResponse
import com.jetbrains.rd.ide.model.GenericAuthModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

class FrontendGenericAuthListener : RootExtListener<GenericAuthModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: GenericAuthModel) {
    // The handler's first parameter is ignored; only the request's fields reach the service.
    model.getAuthData.setSuspendPreserveClientId { _, request ->
      AuthModelResponse(GenericAuthService.getInstance(session).getAuthData(request.providerId, request.request))
    }
  }
}
