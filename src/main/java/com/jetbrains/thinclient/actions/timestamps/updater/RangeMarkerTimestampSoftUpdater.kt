/*
 * Refreshes a range marker timestamp by soft-updating only its document timestamp through the
 * shared delegate.
 */
package com.jetbrains.thinclient.actions.timestamps.updater

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.RangeMarkerTimestampModel
import com.jetbrains.rdclient.actions.cwm.updater.FrontendActionTimestampSoftUpdater
import com.jetbrains.rdclient.actions.cwm.updater.FrontendActionTimestampSoftUpdaterDelegate

class RangeMarkerTimestampSoftUpdater : FrontendActionTimestampSoftUpdater<RangeMarkerTimestampModel> {
  override fun softUpdate(frontendId: String, dataContext: DataContext, timestampSetModel: RangeMarkerTimestampModel): RangeMarkerTimestampModel {
    // The range and the inner-modification flag are kept unchanged, so the range is not moved.
    // Only the document timestamp is refreshed before the model is rebuilt.
    return RangeMarkerTimestampModel(
      timestampSetModel.range,
      timestampSetModel.allowInnerModifications,
      FrontendActionTimestampSoftUpdaterDelegate.softUpdate(frontendId, dataContext, timestampSetModel.document)
    )
  }
}
