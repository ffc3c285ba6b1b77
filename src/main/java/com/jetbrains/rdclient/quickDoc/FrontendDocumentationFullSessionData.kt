/*
 * Backs a quick-doc session that the host model registers under a numeric id. The text control and
 * initial info are read from the session once. Link fetches use the session's own call, and
 * navigation fires the session's navigate signal. Disposal removes the id from the host model's
 * session map if it is still there, so that data is owned by this object.
 */
package com.jetbrains.rdclient.quickDoc

import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocNavigationArgs
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rdclient.services.IdeBackend

class FrontendDocumentationFullSessionData(
  private val project: Project,
  private val sessionId: Int,
  private val session: QuickDocSession,
) : FrontendDocumentationSessionData {
  override val textControl: TextControlId? = session.textControl
  override val initialInfo: QuickDocElementInfo = session.initialInfo
  override val fetchInfoCall: RdCall<String, QuickDocElementInfo> =
    session.fetchInfoByLink

  override fun navigate(args: QuickDocNavigationArgs) {
    // Firing sends the arguments one way, and no reply is awaited here.
    session.navigate.fire(args)
  }

  override fun dispose() {
    // The backend for the same project gives access to the solution's quick doc host model that
    // holds the registration.
    val backend = IdeBackend.getInstance(project)

    backend.solution.quickDocHostModel.apply {
      // Remove the session from the host model if it is still registered
      if (quickDocSessions.containsKey(sessionId)) {
        quickDocSessions.remove(sessionId)
      }
    }
  }
}
