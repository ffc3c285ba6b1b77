// Stand-in for the host platform's usage statistics of remote sessions: the events of the host's
// sessions are kept in order, as the statistics would send them; the client's are not recorded.
package com.intellij.platform.split.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

object CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    /** The events logged, each as its name and data. */
    val events: MutableList<String> = CopyOnWriteArrayList()

    fun onLinkFlowInit(flowType: String) {}

    fun onControllerConnected(clientId: ClientId, transportType: String) {
      events.add("controller.connected ${clientId.value} $transportType")
    }

    fun onControllerDisconnected(clientId: ClientId, durationMinutes: Int) {
      events.add("controller.disconnected ${clientId.value} $durationMinutes")
    }

    fun onTransportConnected(project: Project?, clientId: ClientId, transportType: String) {
      events.add("transport.connected ${clientId.value} $transportType")
    }

    fun onTransportDisconnected(project: Project?, clientId: ClientId, transportType: String) {
      events.add("transport.disconnected ${clientId.value} $transportType")
    }
  }
}
