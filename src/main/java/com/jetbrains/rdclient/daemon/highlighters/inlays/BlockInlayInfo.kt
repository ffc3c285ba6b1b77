/*
 * Holds one block inlay's display settings under an id, plus a mutable slot for the inlay once
 * created.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.Inlay

data class BlockInlayInfo(val id: Long,
                          val showAbove: Boolean,
                          val fullWidth: Boolean,
                          val priority: Int,
                          val focusOnShow: Boolean,
                          var blockInlay: Inlay<*>? = null)
