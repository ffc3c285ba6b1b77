/*
 * Attaches a FrontendIndentGuideCaretListener to each newly created editor that is an EditorImpl,
 * has a project and is a main editor; all other editors are skipped.
 */
package com.jetbrains.rdclient.daemon.highlighters.indentGuides

import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.EditorImpl

class FrontendIndentGuideEditorFactoryListener : EditorFactoryListener {
  override fun editorCreated(event: EditorFactoryEvent) {
    val editor = event.editor as? EditorImpl ?: return
    val project = editor.project ?: return

    // Only main editors get the listener.
    if (editor.editorKind != EditorKind.MAIN_EDITOR) {
      return
    }

    editor.caretModel.addCaretListener(FrontendIndentGuideCaretListener(project, editor))
  }
}
