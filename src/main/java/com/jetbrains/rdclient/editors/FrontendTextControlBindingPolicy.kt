package com.jetbrains.rdclient.editors

import com.intellij.openapi.editor.Editor
import com.intellij.util.ThreeState

/**
 * Trait for policies defining whether a new text control can be bound to an editor.
 */
interface FrontendTextControlBindingPolicy {
  /**
   * ThreeState lets a policy answer yes, no, or leave the decision open.
   */
  fun shouldBind(editor: Editor): ThreeState
}
