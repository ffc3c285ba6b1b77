/*
 * Applies hotspot range patch items on the frontend. Each item is first published on an
 * application-level topic with its session. It then either resets the shared tracker or hands the
 * update, with its context, to the tracker.
 */
package com.jetbrains.rdclient.liveTemplates

import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdHotspotEmptyRangesUpdate
import com.jetbrains.rd.ide.model.RdHotspotRangesUpdate
import com.jetbrains.rd.ide.model.RdHotspotRangesUpdateBase
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemPerformOnlyHandler

internal class FrontendRdHotspotRangesUpdateHandler : FrontendRdPatchItemPerformOnlyHandler<RdPatchItemVersion, RdHotspotRangesUpdateBase> {
  override fun perform(item: RdHotspotRangesUpdateBase, context: FrontendRdPatchHandlerContext) {
    // Publishing comes before the type check, so listeners receive every item, including kinds
    // that end up logged as unknown.
    application
      .messageBus.syncPublisher(FrontendRdHotspotRangesUpdateReceivedListener.TOPIC)
      .onChange(item, context.session)

    when (item) {
      is RdHotspotEmptyRangesUpdate -> {
        RdHotspotRangesTracker.getInstance().reset()
      }
      is RdHotspotRangesUpdate -> {
        RdHotspotRangesTracker.getInstance().processUpdate(item, context)
      }
      else -> {
        // An unrecognised subtype only logs an error and does not touch the tracker.
        thisLogger().error("Unknown update: $item")
      }
    }
  }
}
