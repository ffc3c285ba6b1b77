/*
 * Declares how frontend code logs exceptions from the backend; getInstance resolves the
 * implementation as a service of the given client app session.
 */
package com.jetbrains.rdclient.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger

interface FrontendProtocolExceptionLogger {
  companion object {
    fun getInstance(session: ClientAppSession): FrontendProtocolExceptionLogger {
      return session.service()
    }
  }

  fun logException(logger: Logger, logMessage: String, backendException: Throwable, vararg attachments: Attachment)
}
