package com.jetbrains.thinclient.services

import com.intellij.util.messages.Topic

/**
 * Hears that the host changed the access it grants this client.
 */
interface FrontendPermissionListener {
  /**
   * Carries no details of what changed.
   */
  fun permissionsChanged()

  companion object {
    @JvmField
    val TOPIC: Topic<FrontendPermissionListener> = Topic(FrontendPermissionListener::class.java)
  }
}
