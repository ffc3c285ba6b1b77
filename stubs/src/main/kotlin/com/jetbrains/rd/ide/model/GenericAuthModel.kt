// Stand-in for the protocol model through which the backend asks the frontend for a sign-in
// provider's credentials.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall

data class AuthModelRequest(val providerId: String, val request: String)

data class AuthModelResponse(val data: String?)

class GenericAuthModel {
  val getAuthData = RdCall<AuthModelRequest, AuthModelResponse>()
}
