/*
 * Wraps an existing EditorImpl as a PSI-aware text editor for the file; the editor must belong to
 * a project, or construction throws.
 */
package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl
import com.intellij.openapi.vfs.VirtualFile

class FrontendTextFileEditor(editor: EditorImpl, file: VirtualFile, provider: FrontendTextEditorProvider) :
  PsiAwareTextEditorImpl(editor.project!!, file, provider, editor)
