/*
 * When a project session starts, links the project's focus manager to the protocol model. Local
 * focus changes flow out to the model's currentFocus, and each incoming jumpTo request is shown
 * through highlightFocus.
 */
package com.jetbrains.thinclient.focus

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.codeWithMe.model.userFocusModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.connection.ClientSessionListener

internal class ThinClientUserFocusManagerSessionListener : ClientSessionListener {
  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    val focusManager = UserFocusManager.getInstance(session.project)
    val userFocusModel = session.protocolModel.userFocusModel
    // Both bindings end with the session lifetime.
    focusManager.currentFocus.flowInto(lifetime, userFocusModel.currentFocus)
    userFocusModel.jumpTo.advise(lifetime) {
      focusManager.highlightFocus(it)
    }
  }
}
