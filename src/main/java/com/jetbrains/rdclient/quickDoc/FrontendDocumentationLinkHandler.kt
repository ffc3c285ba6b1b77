/*
 * Resolves documentation links for frontend targets only. Only URLs that begin with the PSI
 * element protocol are handled. The rest of the URL is sent to the backend through the target's
 * fetch call, and the reply becomes a new target carrying that URL and info. The new target is
 * built inside a read action. Other targets or URLs yield null, so the platform can ask other
 * handlers.
 */
package com.jetbrains.rdclient.quickDoc

import com.intellij.codeInsight.documentation.DocumentationManagerProtocol.PSI_ELEMENT_PROTOCOL
import com.intellij.openapi.application.readAction
import com.intellij.platform.backend.documentation.DocumentationLinkHandler
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.LinkResolveResult
import com.jetbrains.rd.util.threading.asRdScheduler
import kotlinx.coroutines.Dispatchers

class FrontendDocumentationLinkHandler : DocumentationLinkHandler {
  override fun resolveLink(target: DocumentationTarget, url: String): LinkResolveResult? {
    // Targets from other providers are left to their own handlers.
    if (target !is FrontendDocumentationTarget) {
      return null
    }

    // For a URL made of the protocol prefix followed by X, realUrl is X; without the prefix it is
    // null.
    val realUrl = getWithoutProtocolPrefix(url)
    if (realUrl != null) {
      // The fetch suspends, so the result is produced asynchronously instead of blocking the
      // caller.
      return LinkResolveResult.asyncResult {
        val info = target.data.fetchInfoCall.startSuspending(
          realUrl,
          responseScheduler = Dispatchers.IO.asRdScheduler
        )

        readAction {
          // withUrl makes later navigation use the link's URL, and withInfo replaces the shown
          // info with the fetched one. Both keep the same underlying session data.
          val newData = target.data.withUrl(realUrl).withInfo(info)
          val newTarget = FrontendDocumentationTarget(newData, target.project, target.file)
          LinkResolveResult.Async.resolvedTarget(newTarget)
        }
      }
    }

    return null;
  }

  /**
   * A null result makes resolveLink return null.
   */
  private fun getWithoutProtocolPrefix(url: String): String? {
    if (!url.startsWith(PSI_ELEMENT_PROTOCOL)) return null
    return url.substring(PSI_ELEMENT_PROTOCOL.length)
  }
}
