/*
 * Handles models of the DefaultFileEditorModel kind. It pairs a FrontendDefaultFileEditor with a
 * FrontendDefaultFileEditorProvider, which is built from the model's provider description.
 */
package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.BeFileEditorModel
import com.jetbrains.rd.ide.model.DefaultFileEditorModel
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime

internal class DefaultEditorModelHandler : FrontendFileEditorModelHandler {
  override fun accept(project: Project, file: VirtualFile, model: FileEditorModel): Boolean {
    // Only this exact model type is accepted, and the casts in createEditorWithProvider depend on
    // that.
    return model is DefaultFileEditorModel
  }

  override fun createEditorWithProvider(project: Project, lifetime: Lifetime, file: VirtualFile,
                                        model: FileEditorModel): FileEditorWithProvider {
    val provider = FrontendDefaultFileEditorProvider(model.provider)

    // The double cast assumes accept returned true for this model, and any other model type throws
    // ClassCastException here.
    val editor = FrontendDefaultFileEditor(file, lifetime, model as DefaultFileEditorModel as BeFileEditorModel)

    return FileEditorWithProvider(editor, provider)
  }
}
