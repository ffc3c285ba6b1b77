// Stand-in for the host platform's sign-in service: it answers a request for a provider's
// credentials from the providers that plugins register (extension point
// "com.intellij.genericAuthProvider"); without such a provider there is nothing to answer.
package com.intellij.auth

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName

interface GenericAuthProvider {
  val id: String

  /** The credentials for the request; null when the user is not signed in. */
  fun getAuthData(request: String): String?
}

class GenericAuthService {
  fun getAuthData(providerId: String, request: String): String? =
    EP_NAME.extensionList.firstOrNull { it.id == providerId }?.getAuthData(request)

  companion object {
    private val EP_NAME = ExtensionPointName<GenericAuthProvider>("com.intellij.genericAuthProvider")
    private val instance = GenericAuthService()

    @JvmStatic
    fun getInstance(session: ClientAppSession): GenericAuthService = instance
  }
}
