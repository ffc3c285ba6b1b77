/*
 * Refreshes a logical line timestamp by soft-updating only its nested range marker timestamp
 * through the shared delegate.
 */
package com.jetbrains.thinclient.actions.timestamps.updater

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.LogicalLineTimestampModel
import com.jetbrains.rdclient.actions.cwm.updater.FrontendActionTimestampSoftUpdater
import com.jetbrains.rdclient.actions.cwm.updater.FrontendActionTimestampSoftUpdaterDelegate

class LogicalLineTimestampSoftUpdater : FrontendActionTimestampSoftUpdater<LogicalLineTimestampModel> {
  override fun softUpdate(frontendId: String, dataContext: DataContext, timestampSetModel: LogicalLineTimestampModel): LogicalLineTimestampModel {
    // The line number is copied as is. Only the range marker part is refreshed, and a new model is
    // built from both.
    return LogicalLineTimestampModel(
      timestampSetModel.lineNumber,
      FrontendActionTimestampSoftUpdaterDelegate.softUpdate(frontendId, dataContext, timestampSetModel.rangeMarkerTimestampModel)
    )
  }
}
