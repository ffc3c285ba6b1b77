package com.jetbrains.rdclient.ui

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import javax.swing.event.HyperlinkEvent

/**
 * Handles a link clicked in a notification that came from the backend; the first handler that
 * answers true ends the search.
 */
interface NotificationLinkHandler {
  /**
   * True when this handler took care of the link, which ends the search. False lets the next
   * handler try it.
   */
  fun handleNotificationLink(project: Project, description: String, event: HyperlinkEvent): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<NotificationLinkHandler> = ExtensionPointName.create("com.intellij.rdclient.notificationLinkHandler")
  }
}
