// Stand-in for the host platform's shared entity of a document.
package com.intellij.platform.pasta.common

import fleet.kernel.rete.EntityType
import fleet.util.UID

class DocumentEntity(val uid: UID) {
  companion object : EntityType<DocumentEntity>()
}
