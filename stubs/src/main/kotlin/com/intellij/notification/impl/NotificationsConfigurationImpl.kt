// Stand-in for the host platform's notification settings: how each registered group is shown.
package com.intellij.notification.impl

import com.intellij.notification.NotificationDisplayType
import java.util.concurrent.ConcurrentHashMap

class NotificationsConfigurationImpl private constructor() {
  class Settings(val displayType: NotificationDisplayType, val shouldLog: Boolean, val shouldReadAloud: Boolean, val toolWindowId: String?)

  /**
   * These settings live only in memory and are lost when the process ends, unlike the platform's,
   * which persists them as component state.
   */
  private val settings = ConcurrentHashMap<String, Settings>()

  fun isRegistered(id: String): Boolean = settings.containsKey(id)

  fun register(id: String, displayType: NotificationDisplayType, shouldLog: Boolean, shouldReadAloud: Boolean, toolWindowId: String?) {
    settings[id] = Settings(displayType, shouldLog, shouldReadAloud, toolWindowId)
  }

  companion object {
    private val instance = NotificationsConfigurationImpl()

    @JvmStatic
    fun getInstanceImpl(): NotificationsConfigurationImpl = instance

    @JvmStatic
    fun remove(id: String) {
      instance.settings.remove(id)
    }
  }
}
