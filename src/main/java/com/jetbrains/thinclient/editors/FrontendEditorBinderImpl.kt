/*
 * Binds an editor on the frontend by handing it to the text-control host of the application-level
 * frontend session.
 */
package com.jetbrains.thinclient.editors

import com.intellij.ide.rpc.FrontendEditorBinder
import com.intellij.openapi.editor.Editor
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.thinclient.frontendAppSession

private class FrontendEditorBinderImpl : FrontendEditorBinder {
  override fun bindEditor(editor: Editor) {
    FrontendTextControlHost.getInstance(frontendAppSession).bindEditor(editor)
  }
}
