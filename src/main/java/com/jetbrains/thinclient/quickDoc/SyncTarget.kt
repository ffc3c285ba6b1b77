/*
 * Documentation target built from a session and info that are already known. Both are handed back
 * only while the given lifetime is alive.
 */
package com.jetbrains.thinclient.quickDoc

import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

internal class SyncTarget(
  editorId: TextControlId,
  offset: Int,
  override val lifetime: Lifetime,
  private val computedQuickDocSession: QuickDocSession,
  override val computedQuickDocInfo: QuickDocElementInfo,
) : ThinClientDocumentationTarget(editorId, offset) {

  /**
   * Once the lifetime ends, this returns null even though the session object is still held.
   */
  override suspend fun awaitQuickDocSession(): QuickDocSession? =
    computedQuickDocSession.takeIf { lifetime.isAlive }

  override suspend fun awaitQuickDocElementInfo(): QuickDocElementInfo? =
    computedQuickDocInfo.takeIf { lifetime.isAlive }
}
