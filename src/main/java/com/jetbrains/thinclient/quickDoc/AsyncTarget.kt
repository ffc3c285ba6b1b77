/*
 * Documentation target for a completion item whose quick-doc session is started on the host only
 * when first needed. The lifetime is taken lazily from the registered provider. The session
 * request is launched lazily in the provider's scope, and its initial info is kept for later
 * synchronous reads. awaitQuickDocSession checks the lifetime first and then awaits that single
 * deferred request.
 */
package com.jetbrains.thinclient.quickDoc

import com.intellij.lang.documentation.ide.IdeDocumentationTargetProvider
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.SessionRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class AsyncTarget(
  private val project: Project,
  editorId: TextControlId,
  offset: Int,
  val completionRequestId: String,
  val completionItemId: String,
) : ThinClientDocumentationTarget(editorId, offset) {
  /**
   * Created on first access, which happens in awaitQuickDocSession before the session request
   * starts, so the request runs under this lifetime.
   */
  override val lifetime: Lifetime by lazy {
    provider.getNextLifetime()
  }

  /**
   * Stays null until the host replies and is written from the coroutine, so it is volatile to let
   * other threads see the value once set.
   */
  @Volatile
  override var computedQuickDocInfo: QuickDocElementInfo? = null
    private set

  /**
   * Lazy initialization starts the request only once per target, and every caller awaits the same
   * Deferred.
   */
  private val sessionAsync: Deferred<QuickDocSession?> by lazy {
    provider.scope.async {
      val request = SessionRequest(
        editorId,
        offset,
        isL2Session = false,
        completionRequestId,
        completionItemId,
      )
      provider.project.frontendProjectSession
        .protocolModel
        .quickDocHostModel
        .startQuickDocSession
        .startSuspending(lifetime, request)
        .also {
          // Caches the initial info when the reply arrives, and stores null if the host returned
          // no session.
          computedQuickDocInfo = it?.initialInfo
        }
    }
  }

  /**
   * Looked up on every access and cast, so it expects the project's registered provider to be the
   * thin-client one.
   */
  private val provider: ThinClientEditorDocumentationTargetProvider
    get() = IdeDocumentationTargetProvider.getInstance(project) as ThinClientEditorDocumentationTargetProvider

  /**
   * When the lifetime has already ended, this returns null without starting a session request.
   */
  override suspend fun awaitQuickDocSession(): QuickDocSession? =
    if (lifetime.isNotAlive) null else sessionAsync.await()

  /**
   * Goes through the session, so it starts the request if needed and yields null whenever the
   * session is null.
   */
  override suspend fun awaitQuickDocElementInfo(): QuickDocElementInfo? =
    awaitQuickDocSession()?.initialInfo
}
