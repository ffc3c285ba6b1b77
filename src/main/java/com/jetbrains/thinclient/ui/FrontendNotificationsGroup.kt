/*
 * Holds the frontend notification group id and the display ids used by its notifications.
 */
package com.jetbrains.thinclient.ui

object FrontendNotificationsGroup {
  const val FRONTEND_NOTIFICAION_GROUP_ID: String = "FrontendNotifications"

  enum class DisplayId(val value: String) {
    LANG_PACK_INSTALLED("lang.pack.installed"),

    USE_SETTINGS_CONFIGURATION_FROM("cwm.guest.settings.use_configuration_from"),
  }
}
