/*
 * Identifies the notification an action targets by the backend id of a thin-client notification
 * found in the data context.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.NotificationTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.thinclient.notifications.ThinClientNotification

class NotificationTimestampModelProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    val notification = Notification.KEY.getData(dataContext) as? ThinClientNotification ?: return null
    // A thin-client notification whose backend id is null yields null rather than a model with a
    // missing id.
    val rdId = notification.backendId ?: return null
    return NotificationTimestampModel(rdId)
  }
}
