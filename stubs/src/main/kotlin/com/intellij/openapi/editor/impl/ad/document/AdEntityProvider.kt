// Stand-in for the host platform's providers of the shared entities of a document and its markup
// (extension point "com.intellij.adEntityProvider"; the host stand-in shares no documents, so it asks none).
package com.intellij.openapi.editor.impl.ad.document

import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.ad.markup.AdMarkupEntity
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.pasta.common.DocumentEntity
import fleet.util.UID

interface AdEntityProvider {
  /** The UID of the document's entity; null: the document has none. */
  fun getDocEntityUid(document: DocumentEx): UID?
  suspend fun createDocEntity(uid: UID, document: DocumentEx): DocumentEntity?
  suspend fun deleteDocEntity(docEntity: DocumentEntity)
  suspend fun createDocMarkupEntity(uid: UID, markupModel: MarkupModelEx): AdMarkupEntity?
  suspend fun deleteDocMarkupEntity(markupEntity: AdMarkupEntity)

  companion object {
    val EP_NAME = ExtensionPointName<AdEntityProvider>("com.intellij.adEntityProvider")

    /** The UID of the entity of a file, by its id. */
    fun fileUID(fileId: Int): UID = UID("file:$fileId")
  }
}
