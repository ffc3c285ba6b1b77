/*
 * Refreshes a caret timestamp by passing its selection and its offset separately through the
 * shared soft-update delegate, then rebuilding the caret model from the two results.
 */
package com.jetbrains.thinclient.actions.timestamps.updater

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.CaretTimestampModel
import com.jetbrains.rdclient.actions.cwm.updater.FrontendActionTimestampSoftUpdater
import com.jetbrains.rdclient.actions.cwm.updater.FrontendActionTimestampSoftUpdaterDelegate

class CaretTimestampSoftUpdater : FrontendActionTimestampSoftUpdater<CaretTimestampModel> {
  override fun softUpdate(frontendId: String, dataContext: DataContext, timestampSetModel: CaretTimestampModel): CaretTimestampModel {
    // The selection is updated before the offset. A new model is built rather than changing the
    // one passed in.
    return CaretTimestampModel(
      FrontendActionTimestampSoftUpdaterDelegate.softUpdate(frontendId, dataContext, timestampSetModel.selection),
      FrontendActionTimestampSoftUpdaterDelegate.softUpdate(frontendId, dataContext, timestampSetModel.offset)
    )
  }
}
