/*
 * Usage collector for the "file.daemon" group at version 2, with one "hasErrors" counter event.
 */
package com.jetbrains.rdclient.daemon.components.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

object DaemonRedCodeLogUsageCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("file.daemon", 2)
  private val HAS_ERRORS: EventId = GROUP.registerEvent("hasErrors")
  override fun getGroup(): EventLogGroup {
    return GROUP
  }
  /**
   * Records one "hasErrors" event for the given project.
   */
  fun log(project: Project) {
    HAS_ERRORS.log(project)
  }
}
