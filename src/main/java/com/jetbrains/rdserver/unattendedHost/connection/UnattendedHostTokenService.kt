package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.rdserver.startup.SecureClientData
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * The secrets by which a controller joins the unattended host: a single-use join token that goes in
 * the host's link (a new one is made once it is used), and a password, when the host's user set one
 * (environment variable CWM_UNATTENDED_HOST_PASSWORD). A client that once joined with a valid token
 * is let in again without one.
 */
@Service(Service.Level.APP)
class UnattendedHostTokenService {
  private val random = SecureRandom()

  @Volatile
  private var currentToken: String? = null
  private val clientsJoinedViaToken = ConcurrentHashMap.newKeySet<ClientId>()
  /**
   * An empty variable counts as no password.
   */
  private val password: String? = System.getenv("CWM_UNATTENDED_HOST_PASSWORD")?.ifEmpty { null }

  val hasPassword: Boolean get() = password != null

  /**
   * 24 random bytes give a 32-character URL-safe token without padding. The same token is returned
   * until it is used or replaced. Synchronized so two callers never get different tokens.
   */
  @Synchronized
  fun createOrGetSingleUseConnectionToken(): String =
    currentToken ?: ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }.also { currentToken = it }

  /** Makes the given token the current one; the host takes it from CWM_UNATTENDED_HOST_TOKEN at start. */
  @Synchronized
  fun setLocalTestToken(token: String) {
    currentToken = token
  }

  /** True when the client shows the current token; the token is then used up. */
  @Synchronized
  fun verifySingleUseConnectionToken(data: SecureClientData): Boolean {
    // With no current token, because it was used up or never made, every token is refused.
    val token = currentToken ?: return false
    // MessageDigest.isEqual does not stop at the first differing byte, so the time taken does not
    // show how much of the token matched.
    if (data.singleUseToken == null || !MessageDigest.isEqual(token.toByteArray(), data.singleUseToken.toByteArray())) return false
    // Cleared under the same lock as the check, so one token admits only one client.
    currentToken = null
    clientsJoinedViaToken.add(data.clientId)
    return true
  }

  /**
   * The concurrent set can be read without the lock.
   */
  fun wasClientJoinedViaToken(clientId: ClientId): Boolean = clientId in clientsJoinedViaToken

  fun hasClientUsedValidTokenPreviously(data: SecureClientData): Boolean = wasClientJoinedViaToken(data.clientId)

  /** What a password handler checks passwords against; null while the host has no password. */
  fun createPasswordRequest(): PasswordRequest? = password?.let(::PasswordRequest)

  class PasswordRequest internal constructor(private val password: String) {
    fun matches(given: String): Boolean = MessageDigest.isEqual(password.toByteArray(), given.toByteArray())
  }

  companion object {
    val instance: UnattendedHostTokenService
      get() = service()
  }
}
