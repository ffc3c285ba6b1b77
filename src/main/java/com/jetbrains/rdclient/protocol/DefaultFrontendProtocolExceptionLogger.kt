/*
 * Logs an exception received from the backend through the given Logger and, under some settings,
 * also hands it straight to the IDE MessagePool. logException runs the routing step first, which
 * may launch a coroutine, and then logs synchronously, so the MessagePool entry can arrive after
 * the logger call returns. Routing requires the fatal-error-notification property to be set to
 * disabled and the application to be missing or not internal.
 */
package com.jetbrains.rdclient.protocol

import com.intellij.diagnostic.ExceptionAutoReportUtil
import com.intellij.diagnostic.LogMessage
import com.intellij.diagnostic.MessagePool
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.ide.CoreUiCoroutineScopeHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal open class DefaultFrontendProtocolExceptionLogger : FrontendProtocolExceptionLogger {
  override fun logException(logger: Logger, logMessage: String, backendException: Throwable, vararg attachments: Attachment) {
    routeBackendErrorToMessagePoolIfNeeded(
      logMessage,
      backendException,
      attachments,
    )

    if (attachments.isEmpty()) {
      logger.error(logMessage, backendException)
    }
    else {
      // with attachments, the backend exception message is preferred over logMessage
      val fallbackMessage = backendException.message ?: logMessage
      logger.error(fallbackMessage, backendException, *attachments)
    }
  }

  private fun routeBackendErrorToMessagePoolIfNeeded(
    logMessage: String,
    backendException: Throwable,
    attachments: Array<out Attachment>,
  ) {
    if (shouldRouteBackendErrorDirectly()) {
      service<CoreUiCoroutineScopeHolder>().coroutineScope
        .launch(Dispatchers.IO) {
          // This is checked inside the coroutine on the IO dispatcher, so the setting is read when
          // the task runs, not when the error was logged.
          if (ExceptionAutoReportUtil.isAutoReportEnabled()) {
            MessagePool.getInstance()
              .addErrorMessage(LogMessage(backendException, logMessage, attachments.asList()))
          }
        }
    }
  }

  private fun shouldRouteBackendErrorDirectly(): Boolean {
    // An unset property yields null, which is not "disabled", so by default nothing is routed.
    if (System.getProperty("idea.fatal.error.notification") != "disabled") {
      // only route directly when fatal error notifications are disabled
      return false
    }

    // the application may not be initialized yet
    val application = ApplicationManager.getApplication()
    // A null application counts as not internal, so routing proceeds even before startup.
    if (application?.isInternal ?: false) {
      // in internal mode backend errors are not routed directly
      return false
    }

    return true
  }
}
