/*
 * Forwards the start and end of speculative request recording to the application-wide hotspot
 * range tracker. The session argument is not passed on.
 */
package com.jetbrains.rdclient.liveTemplates

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rdclient.requests.FrontendSpeculativeRequestRecordingListener

class FrontendMirrorsUpdater: FrontendSpeculativeRequestRecordingListener {
  override fun recordingStarted(session: ClientAppSession) {
    RdHotspotRangesTracker.getInstance().recordingStarted()
  }

  override fun recordingFinished(session: ClientAppSession) {
    RdHotspotRangesTracker.getInstance().recordingFinished()
  }
}
