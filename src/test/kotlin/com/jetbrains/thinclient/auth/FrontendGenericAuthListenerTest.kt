/*
 * Registers a GenericAuthProvider with id "vcs" on the frontend, then asks for credentials from
 * the backend. The request goes to the provider whose id matches and returns its answer, so "repo"
 * gives "token for repo". An id no provider has gives null.
 */
package com.jetbrains.thinclient.auth

import com.intellij.auth.GenericAuthProvider
import com.intellij.openapi.extensions.ExtensionsArea
import com.jetbrains.thinclient.TestClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FrontendGenericAuthListenerTest {
  @Test
  fun `the backend gets a provider's credentials from the frontend, and nothing for an unknown provider`() {
    val client = TestClient()
    client.project()
    // Registered after the project has opened; the backend requests below still find the provider.
    ExtensionsArea.registerExtension("com.intellij.genericAuthProvider") {
      object : GenericAuthProvider {
        override val id = "vcs"
        override fun getAuthData(request: String) = "token for $request"
      }
    }
    assertEquals("token for repo", runBlocking { client.backend.services.auth("vcs", "repo") })
    assertNull(runBlocking { client.backend.services.auth("cloud", "repo") })
    client.stop()
  }
}
