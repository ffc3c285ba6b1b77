// Stand-in for the host platform's Search Everywhere action: the popup it opens for each client of a
// project is kept in the project's user data under a key.
package com.intellij.ide.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Key

object SearchEverywhereAction {
  @JvmField
  val SEARCH_EVERYWHERE_POPUP = Key<Map<ClientId, JBPopup>>("SearchEverywherePopup")
}
