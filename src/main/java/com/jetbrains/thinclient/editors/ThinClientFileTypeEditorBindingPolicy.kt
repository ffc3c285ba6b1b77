package com.jetbrains.thinclient.editors

import com.intellij.ide.rpc.shouldBindToBackend
import com.intellij.openapi.editor.Editor
import com.intellij.util.ThreeState
import com.jetbrains.rdclient.editors.FrontendTextControlBindingPolicy

/**
 * Binds editors whose file type requires it to the backend; leaves the decision to other policies otherwise.
 */
private class ThinClientFileTypeEditorBindingPolicy : FrontendTextControlBindingPolicy {
  /**
   * Never answers NO, so this policy can't stop another one from binding the editor.
   */
  override fun shouldBind(editor: Editor): ThreeState {
    return if (shouldBindToBackend(editor)) ThreeState.YES else ThreeState.UNSURE
  }
}
