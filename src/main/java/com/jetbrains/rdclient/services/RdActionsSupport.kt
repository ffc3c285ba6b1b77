/*
 * Application service that maps frontend action ids to backend ones. Subclasses supply only
 * getBackendActionIdOrNull, and the other methods are built on it. An unmapped id falls back to
 * itself, so getBackendActionId("X") returns "X" when the lookup gives null. The reverse mapping
 * is the identity by default.
 */
package com.jetbrains.rdclient.services

import com.intellij.openapi.components.service
import com.jetbrains.rd.platform.util.idea.LifetimedService

abstract class RdActionsSupport : LifetimedService() {
  companion object {
    val instance: RdActionsSupport get() = service()
  }

  fun hasBackendAction(frontendActionId: String): Boolean {
    return getBackendActionIdOrNull(frontendActionId) != null
  }

  abstract fun getBackendActionIdOrNull(frontendActionId: String): String?

  open fun getBackendActionId(frontendActionId: String): String {
    return getBackendActionIdOrNull(frontendActionId) ?: return frontendActionId
  }

  open fun getFrontendActionId(backendActionId: String): String = backendActionId
}
