/*
 * Maps the isUndo flag to the label used in patch descriptions: true gives "Undo", false gives
 * "Redo".
 */
@file:JvmName("FrontendUndoCallActionRequestKt")

package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.util.NlsSafe
import org.jetbrains.annotations.NonNls

@NlsSafe
@NonNls
internal fun Boolean.isUndoToString(): String {
  return if (this) {
    "Undo"
  }
  else {
    "Redo"
  }
}
