// Stand-in for the host platform's usage statistics: groups of events that collectors log. No
// statistics are recorded or sent.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventId

class EventLogGroup(val id: String, val version: Int) {
  fun registerEvent(eventId: String): EventId = EventId(this, eventId)
}
