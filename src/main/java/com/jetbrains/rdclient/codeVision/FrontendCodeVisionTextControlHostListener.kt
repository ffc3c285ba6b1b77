/*
 * For each editor bound to a backend text control, creates a FrontendCodeVisionEditorMarkupPoker
 * and calls subscribeForBackendEditor. Editors without a project are skipped.
 */
package com.jetbrains.rdclient.codeVision

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener

class FrontendCodeVisionTextControlHostListener : FrontendTextControlHostListener {
  /**
   * The binding's lifetime is passed to the poker along with the text control id.
   */
  override fun editorBound(
    lifetime: Lifetime,
    appSession: ClientAppSession,
    textControlId: TextControlId,
    editorModel: TextControlModel,
    editor: Editor
  ) {
    (editor.project ?: return)
      .also { project ->
        FrontendCodeVisionEditorMarkupPoker(project, textControlId, lifetime, editor).subscribeForBackendEditor()
      }
  }
}
