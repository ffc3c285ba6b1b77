/*
 * Collects the fileIds of the selected protocol virtual files into a timestamp model, all inside a
 * blocking read action.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runReadActionBlocking
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.VirtualFileArrayTimestampModel
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

class VirtualFileArrayTimestampsProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? = runReadActionBlocking {
    // Only IProtocolVirtualFile entries are kept; other selected files are dropped.
    val virtualFileArray = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(dataContext)?.mapNotNull { it as? IProtocolVirtualFile }
    // Null is returned when nothing is selected or when no selected file is a protocol file, e.g.
    // a selection of two files of another kind.
    if (virtualFileArray.isNullOrEmpty()) return@runReadActionBlocking null
    val fileIds = virtualFileArray.map { it.fileId }
    VirtualFileArrayTimestampModel(fileIds)
  }
}
