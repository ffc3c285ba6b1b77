/*
 * Refreshes an offset timestamp by soft-updating only its document timestamp through the shared
 * delegate.
 */
package com.jetbrains.thinclient.actions.timestamps.updater

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.OffsetTimestampModel
import com.jetbrains.rdclient.actions.cwm.updater.FrontendActionTimestampSoftUpdater
import com.jetbrains.rdclient.actions.cwm.updater.FrontendActionTimestampSoftUpdaterDelegate

class OffsetTimestampSoftUpdater : FrontendActionTimestampSoftUpdater<OffsetTimestampModel> {
  override fun softUpdate(frontendId: String, dataContext: DataContext, timestampSetModel: OffsetTimestampModel): OffsetTimestampModel {
    // The offset and the sticking-to-right flag are copied unchanged, so the offset is not
    // shifted. Only the nested document timestamp is refreshed.
    return OffsetTimestampModel(
      timestampSetModel.offset,
      timestampSetModel.isStickingToRight,
      FrontendActionTimestampSoftUpdaterDelegate.softUpdate(frontendId, dataContext, timestampSetModel.document)
    )
  }
}
