/*
 * Refreshes an editor timestamp by soft-updating each of its caret models through the shared
 * delegate, while keeping the editor id unchanged.
 */
package com.jetbrains.thinclient.actions.timestamps.updater

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rdclient.actions.cwm.updater.FrontendActionTimestampSoftUpdater
import com.jetbrains.rdclient.actions.cwm.updater.FrontendActionTimestampSoftUpdaterDelegate

class EditorTimestampSoftUpdater : FrontendActionTimestampSoftUpdater<EditorTimestampModel> {
  override fun softUpdate(frontendId: String, dataContext: DataContext, timestampSetModel: EditorTimestampModel): EditorTimestampModel {
    val editorId = timestampSetModel.editorId
    // Carets are updated one by one in list order, so the result keeps the same count and order.
    // An empty list stays empty.
    val carets = timestampSetModel.carets.map { FrontendActionTimestampSoftUpdaterDelegate.softUpdate(frontendId, dataContext, it) }
    return EditorTimestampModel(editorId, carets)
  }
}
