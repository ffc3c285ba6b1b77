/*
 * Serves as the text editor provider for frontend editors. Editor creation, acceptance, type id
 * and policy come from the FrontendFileEditorProvider defaults rather than from
 * PsiAwareTextEditorProvider. The suspending createFileEditor ignores the document and scope it
 * receives, and reuses the synchronous createEditor on the EDT.
 */
package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorProviderModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FrontendTextEditorProvider(override val model: FileEditorProviderModel) : PsiAwareTextEditorProvider(), FrontendFileEditorProvider {

  /**
   * Kotlin needs an explicit choice here because both supertypes supply an implementation; the
   * same holds for accept, getEditorTypeId and getPolicy.
   */
  override fun createEditor(project: Project, file: VirtualFile): TextEditor =
    super<FrontendFileEditorProvider>.createEditor(project, file)

  override suspend fun createFileEditor(
    project: Project,
    file: VirtualFile,
    document: Document?,
    editorCoroutineScope: CoroutineScope
  ): TextEditor = withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
    createEditor(project, file) // runs in EDT already so we can safely call sync version
  }

  override fun accept(project: Project, file: VirtualFile): Boolean =
    super<FrontendFileEditorProvider>.accept(project, file)

  override fun getEditorTypeId(): String = super<FrontendFileEditorProvider>.getEditorTypeId()

  override fun getPolicy(): FileEditorPolicy = super<FrontendFileEditorProvider>.getPolicy()
}
