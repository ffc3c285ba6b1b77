/*
 * Records feature-usage statistics for the push-to-hint feature: an event log group at version 3
 * holds two registered events, and logStateChange picks which one to log for a project.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

internal object PushToHintUsagesCollector : CounterUsagesCollector() {
  private val RIDER_PUSH_TO_HINT_GROUP = EventLogGroup("rider.pushToHint", 3)
  private val ACTIVATED_EVENT: EventId = RIDER_PUSH_TO_HINT_GROUP.registerEvent("activated")
  private val DEACTIVATED_EVENT: EventId = RIDER_PUSH_TO_HINT_GROUP.registerEvent("deactivated")
  override fun getGroup() = RIDER_PUSH_TO_HINT_GROUP

  /**
   * Logs the activated event when isActivation is true and the deactivated event otherwise, with
   * no extra fields.
   */
  fun logStateChange(project: Project, isActivation: Boolean) {
    if (isActivation) ACTIVATED_EVENT.log(project) else DEACTIVATED_EVENT.log(project)
  }
}
