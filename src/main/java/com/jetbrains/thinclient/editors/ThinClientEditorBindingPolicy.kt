/*
 * Decides whether a frontend editor binds to a backend text control, based on the kind of file
 * behind its document.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.ThreeState
import com.jetbrains.rdclient.editors.FrontendTextControlBindingPolicy
import com.jetbrains.thinclient.fs.ThinClientVirtualFile

@Suppress("UnstableApiUsage")
class ThinClientEditorBindingPolicy : FrontendTextControlBindingPolicy {
  override fun shouldBind(editor: Editor): ThreeState {
    val document = editor.document
    val file = FileDocumentManager.getInstance().getFile(document)
    // A document with no file gives null, which fails the is-check. Both that case and
    // non-thin-client files yield UNSURE, never NO.
    return if (file is ThinClientVirtualFile) ThreeState.YES else ThreeState.UNSURE
  }
}
