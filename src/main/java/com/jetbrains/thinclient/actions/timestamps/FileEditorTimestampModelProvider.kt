/*
 * Identifies the file editor in the data context by the id that FrontendFileEditorHost gives it
 * and wraps that id in a FileEditorTimestampModel.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.FileEditorTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.thinclient.editors.FrontendFileEditorHost

internal class FileEditorTimestampModelProvider : ActionTimestampModelProvider {

  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    val fileEditor = PlatformCoreDataKeys.FILE_EDITOR.getData(dataContext) ?: return null
    // The with block makes FrontendFileEditorHost the receiver for the fileEditorId lookup, and
    // the method returns null when the host yields no id for this editor.
    val fileEditorId = with(FrontendFileEditorHost) { fileEditor.fileEditorId } ?: return null
    return FileEditorTimestampModel(fileEditorId)
  }

}
