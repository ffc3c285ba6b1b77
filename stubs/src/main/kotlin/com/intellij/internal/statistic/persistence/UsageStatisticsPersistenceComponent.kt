// Stand-in for the host platform's data-sharing consent: whether the user allows usage statistics;
// writing the consent tells the listeners (DataSharingSettingsChangeListener).
package com.intellij.internal.statistic.persistence

import com.intellij.ide.gdpr.DataSharingSettingsChangeListener
import com.intellij.openapi.application.ApplicationManager

class UsageStatisticsPersistenceComponent private constructor() {
  @Volatile
  var isAllowed: Boolean = false
    set(value) {
      field = value
      ApplicationManager.getApplication().messageBus.syncPublisher(DataSharingSettingsChangeListener.TOPIC).consentWritten()
    }

  companion object {
    private val instance = UsageStatisticsPersistenceComponent()

    @JvmStatic
    fun getInstance(): UsageStatisticsPersistenceComponent = instance
  }
}
