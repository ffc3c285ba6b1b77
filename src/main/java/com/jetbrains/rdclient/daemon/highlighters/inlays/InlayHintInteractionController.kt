/*
 * Declares popup-menu and quick-action handling for an inlay hint, addressed by editor and
 * highlighter id.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.ex.EditorEx

interface InlayHintInteractionController {
  fun showPopupMenu(editor: EditorEx, highlighterId: Long)
  fun executeQuickAction(editor: EditorEx, highlighterId: Long)
}
