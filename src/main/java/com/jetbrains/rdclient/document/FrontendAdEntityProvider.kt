/*
 * Links frontend documents and markup models to entities already present in the fleet kernel
 * instead of creating new ones. A document gets a UID only when its file is an
 * IProtocolVirtualFile whose id is an RdFileIdNew. That UID is derived from the backend file id,
 * so frontend and backend agree on it. The create methods then query the kernel for the entity
 * carrying that UID.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.ad.document.AdEntityProvider
import com.intellij.openapi.editor.impl.ad.markup.AdMarkupEntity
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.platform.pasta.common.DocumentEntity
import com.jetbrains.rd.ide.model.RdFileIdNew
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile

import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.first
import fleet.util.UID

class FrontendAdEntityProvider : AdEntityProvider {
  override fun getDocEntityUid(document: DocumentEx): UID? {
    val file = FileDocumentManager.getInstance().getFile(document)
    if (file is IProtocolVirtualFile) {
      // Other file id types yield null, so no entity UID is assigned.
      return (file.fileId as? RdFileIdNew)?.let { AdEntityProvider.fileUID(it.backendId) }
    }
    return null
  }

  override suspend fun createDocEntity(uid: UID, document: DocumentEx): DocumentEntity? {
    // The document argument is unused; the entity is found purely by matching uid.
    return DocumentEntity.each().filter { it.uid == uid }.first()
  }

  override suspend fun deleteDocEntity(docEntity: DocumentEntity) {

  }

  /**
   * Same uid-based lookup as for documents; the markup model argument is unused.
   */
  override suspend fun createDocMarkupEntity(uid: UID, markupModel: MarkupModelEx): AdMarkupEntity? {
    return AdMarkupEntity.each().filter { it.uid == uid }.first()
  }

  override suspend fun deleteDocMarkupEntity(markupEntity: AdMarkupEntity) {

  }
}
