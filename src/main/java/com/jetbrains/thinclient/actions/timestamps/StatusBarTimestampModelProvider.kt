/*
 * Records which file editor is current in the status bar that the action was invoked from.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.StatusBarTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.thinclient.editors.FrontendFileEditorHost

class StatusBarTimestampModelProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    val statusBar = PlatformDataKeys.STATUS_BAR.getData(dataContext) ?: return null
    val currentFileEditor = statusBar.currentEditor.value
    // The editor id is read through FrontendFileEditorHost's extension. With no current editor,
    // the model is still created and carries a null id.
    val currentEditorId = currentFileEditor?.let { with(FrontendFileEditorHost) { it.fileEditorId } }
    return StatusBarTimestampModel(currentEditorId)
  }
}
