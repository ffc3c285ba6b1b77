// Stand-in for the host platform's keys of fold regions.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.util.Key

object FoldingKeys {
  /** Set on a region restored from the editor's last state until a real region takes it over. */
  @JvmField
  val ZOMBIE_REGION_KEY = Key<Boolean>("FoldingKeys.ZOMBIE_REGION")
}
