/*
 * Adds per-link state on top of shared session data: an optional URL used when navigating and an
 * optional info that replaces the initial one. withUrl and withInfo return new wrappers around the
 * same data object. Every wrapper derived from one session therefore shares that session's
 * disposal, and disposing any of them disposes the data.
 */
package com.jetbrains.rdclient.quickDoc

import com.intellij.openapi.Disposable
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocNavigationArgs
import com.jetbrains.rd.ide.model.TextControlId

data class FrontendDocumentationSessionWrapper(
  private val dataSessionInfo: FrontendDocumentationSessionData,
  private val urlOverride: String? = null,
  private val infoOverride: QuickDocElementInfo? = null,
) : Disposable {
  val textControl: TextControlId? = dataSessionInfo.textControl
  /**
   * A fetched info takes precedence; without an override, the session's initial info is shown.
   */
  val initialInfo: QuickDocElementInfo = infoOverride ?: dataSessionInfo.initialInfo
  val fetchInfoCall: IRdCall<String, QuickDocElementInfo> = dataSessionInfo.fetchInfoCall

  fun navigate() {
    // The URL is null for a wrapper that was never given one through withUrl.
    dataSessionInfo.navigate(QuickDocNavigationArgs(urlOverride))
  }

  fun withUrl(url: String): FrontendDocumentationSessionWrapper {
    // Keeps the current info override, so only the URL changes.
    return FrontendDocumentationSessionWrapper(dataSessionInfo, url, infoOverride)
  }

  fun withInfo(info: QuickDocElementInfo): FrontendDocumentationSessionWrapper {
    return FrontendDocumentationSessionWrapper(dataSessionInfo, urlOverride, info)
  }

  override fun dispose() {
    dataSessionInfo.dispose()
  }
}
