/*
 * Extension point contract through which a handler claims a FileEditorModel and builds the editor
 * and provider pair for it. createEditorWithProvider relies on accept having returned true for the
 * same model, since DefaultEditorModelHandler casts the model there.
 */
package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * EP for handling specific [FileEditorModel]. It is the duty of a handler to create [FileEditorWithProvider]
 */
interface FrontendFileEditorModelHandler {
  fun accept(project: Project, file: VirtualFile, model: FileEditorModel): Boolean

  fun createEditorWithProvider(project: Project,
                               lifetime: Lifetime, file: VirtualFile, model: FileEditorModel): FileEditorWithProvider

  companion object {
    /**
     * Handlers are registered under this extension point name.
     */
    val EP: ExtensionPointName<FrontendFileEditorModelHandler> =
      ExtensionPointName.create("com.intellij.rdclient.fileEditorModelHandler")
  }
}
