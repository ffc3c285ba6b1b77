/*
 * Defines the callback that receives each hotspot ranges update, together with the session it
 * arrived in. Subscribers register through the application-level TOPIC.
 */
package com.jetbrains.rdclient.liveTemplates

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.RdHotspotRangesUpdateBase

fun interface FrontendRdHotspotRangesUpdateReceivedListener {
  fun onChange(item: RdHotspotRangesUpdateBase, session: ClientAppSession)

  companion object {
    @Topic.AppLevel
    val TOPIC = Topic(
      FrontendRdHotspotRangesUpdateReceivedListener::class.java
    )
  }
}
