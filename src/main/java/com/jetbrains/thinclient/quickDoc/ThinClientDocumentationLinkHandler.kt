/*
 * Resolves documentation links only for thin-client targets and only off the dispatch thread,
 * blocking until the target fetches the linked element; any other target, thread or URL scheme
 * yields null.
 */
package com.jetbrains.thinclient.quickDoc

import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.platform.backend.documentation.DocumentationLinkHandler
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.LinkResolveResult
import com.intellij.util.application

class ThinClientDocumentationLinkHandler : DocumentationLinkHandler {
  override fun resolveLink(target: DocumentationTarget, url: String): LinkResolveResult? {
    // On the dispatch thread no blocking fetch is attempted and null is returned.
    if (target is ThinClientDocumentationTarget && !application.isDispatchThread)
    {
      if (!url.startsWith("psi_element://")) return null
      
      return runBlockingCancellable {
        target.resolveLink(url)
      }
    }
 
    return null;
  }
}
