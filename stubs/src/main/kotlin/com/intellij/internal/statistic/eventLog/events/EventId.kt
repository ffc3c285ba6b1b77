// Stand-in for the host platform's usage statistics event: logging it records nothing here.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project

class EventId(val group: EventLogGroup, val eventId: String) {
  fun log(project: Project?) {}
}

/** A field of a statistics event with its value. */
class EventPair<T>(val name: String, val data: T)
