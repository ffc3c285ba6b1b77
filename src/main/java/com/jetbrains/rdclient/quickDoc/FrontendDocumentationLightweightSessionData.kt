/*
 * Copies the text control and initial info from a lightweight session when it is created. Link
 * fetching and navigation look up the quick doc host model through the project's frontend protocol
 * model each time they are used, so nothing is cached beyond the two copied values. No
 * registration is kept, so disposal has no work to do.
 */
package com.jetbrains.rdclient.quickDoc

import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.LightweightQuickDocSession
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocNavigationArgs
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel

/**
 * Session data without a session id: fetching and navigation go through
 * the light calls of the project's quick doc host model.
 */
class FrontendDocumentationLightweightSessionData(private val project: Project, session: LightweightQuickDocSession) :
  FrontendDocumentationSessionData {
  override val textControl: TextControlId? = session.textControl
  override val initialInfo: QuickDocElementInfo = session.initialInfo

  /**
   * A getter rather than a stored field, so every access resolves the call from the project's
   * current protocol model.
   */
  override val fetchInfoCall: RdCall<String, QuickDocElementInfo>
    get() = project
      .frontendProjectSession
      .protocolModel
      .quickDocHostModel
      .fetchInfoByLinkLight

  override fun navigate(args: QuickDocNavigationArgs) {
    project
      .frontendProjectSession
      .protocolModel
      .quickDocHostModel
      .navigateLight
      .start(Lifetime.Eternal, args)
  }

  /**
   * Unlike the full session data there is no session id to remove from the host model.
   */
  override fun dispose() {
    // Nothing to dispose
  }
}
