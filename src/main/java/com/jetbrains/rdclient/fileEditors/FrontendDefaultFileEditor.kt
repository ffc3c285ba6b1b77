/*
 * Wraps a view built from a BeFileEditorModel as a FileEditor for a virtual file. The Swing
 * component is built lazily and tied to the editor lifetime, while state, modification tracking,
 * property listeners and dispose do nothing.
 */
package com.jetbrains.rdclient.fileEditors

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ex.IdeFocusTraversalPolicy
import com.jetbrains.rd.ide.model.BeFileEditorModel
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.getValueOrThrow
import java.beans.PropertyChangeListener
import javax.swing.JComponent

class FrontendDefaultFileEditor(private val _file: VirtualFile,
                                editorLifetime: Lifetime, private val editorModel: BeFileEditorModel,
                                override val structureViewBuilder: StructureViewBuilder? = null) : UserDataHolderBase(), FileEditor {

  /**
   * The view is built once, on the first call to getComponent or getPreferredFocusedComponent, and
   * lives as long as editorLifetime rather than until dispose.
   */
  private val beComponent = lazy {
    editorModel.content.getView(editorLifetime) as JComponent
  }

  override fun getComponent(): JComponent = beComponent.value

  override fun getPreferredFocusedComponent(): JComponent? {
    return IdeFocusTraversalPolicy.getPreferredFocusedComponent(beComponent.value)
  }

  /**
   * getValueOrThrow throws if the model's name property holds no value yet.
   */
  override fun getName() = editorModel.name.getValueOrThrow()

  override fun setState(state: FileEditorState) {}

  override fun isModified(): Boolean {
    return false
  }

  /**
   * Validity follows only the underlying file, never the model or its view.
   */
  override fun isValid(): Boolean {
    return _file.isValid
  }

  override fun addPropertyChangeListener(listener: PropertyChangeListener) {
  }

  override fun removePropertyChangeListener(listener: PropertyChangeListener) {
  }

  override fun getFile() = _file

  override fun dispose() {
  }
}
