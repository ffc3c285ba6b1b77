// Stand-in for the host platform's shared entity of a document's markup.
package com.intellij.openapi.editor.impl.ad.markup

import fleet.kernel.rete.EntityType
import fleet.util.UID

class AdMarkupEntity(val uid: UID) {
  companion object : EntityType<AdMarkupEntity>()
}
