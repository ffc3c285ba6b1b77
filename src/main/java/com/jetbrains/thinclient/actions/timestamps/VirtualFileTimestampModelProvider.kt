/*
 * Builds an action timestamp model that names the virtual file in an action's data context, so the
 * file can be identified by its file id.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runReadActionBlocking
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.VirtualFileTimestampModel
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

class VirtualFileTimestampModelProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    // The data context lookup and the file id read both run inside a read action, which blocks
    // until read access is granted.
    return runReadActionBlocking {
      // Only protocol virtual files carry a file id. A missing file or any other kind of file
      // gives null, so no model is produced.
      val vFile = (CommonDataKeys.VIRTUAL_FILE.getData(dataContext) as? IProtocolVirtualFile) ?: return@runReadActionBlocking null
      VirtualFileTimestampModel(vFile.fileId)
    }
  }
}
