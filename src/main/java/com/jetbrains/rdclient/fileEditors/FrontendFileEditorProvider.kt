/*
 * Gives frontend providers the FileEditorProvider shape only to carry an editor type id and a
 * policy taken from a FileEditorProviderModel. They never accept files or create editors
 * themselves.
 */
package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.fileEditors.fromModel
import com.jetbrains.rd.ide.model.FileEditorProviderModel

interface FrontendFileEditorProvider : FileEditorProvider, DumbAware {
  val model: FileEditorProviderModel

  /**
   * Logs an error and answers false, so this provider never claims a file.
   */
  override fun accept(project: Project, file: VirtualFile): Boolean {
    Logger.getInstance(FrontendFileEditorProvider::class.java).error("frontend providers can't be used to create editors")
    return false
  }

  /**
   * There is no working path here; every call throws IllegalStateException.
   */
  override fun createEditor(project: Project, file: VirtualFile): TextEditor {
    throw IllegalStateException("frontend providers can't be used to create editors")
  }

  override fun getEditorTypeId(): String {
    return model.providerId
  }

  override fun getPolicy(): FileEditorPolicy {
    return model.policy.fromModel()
  }
}
