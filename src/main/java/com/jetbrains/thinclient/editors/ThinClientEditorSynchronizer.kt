/*
 * Thin-client editor synchronizer that can only be built through create, which calls init right
 * after construction. The private constructor passes every argument unchanged to
 * FrontendPatchEngineEditorSynchronizer. Because of that, callers cannot get an instance on which
 * init was skipped.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.FrontendPatchEngineEditorSynchronizer

@Suppress("UnstableApiUsage")
class ThinClientEditorSynchronizer private constructor(
  textControlLifetime: Lifetime,
  session: ClientAppSession,
  editor: Editor,
  editorId: TextControlId,
  editorModel: TextControlModel,
  documentSynchronizer: DocumentSynchronizer,
  engine: PatchEngine,
) : FrontendPatchEngineEditorSynchronizer(textControlLifetime, session, editor, editorId, editorModel, documentSynchronizer, engine) {
  companion object {
    fun create(
      session: ClientAppSession,
      textControlLifetime: Lifetime,
      editorId: TextControlId,
      editorModel: TextControlModel,
      editor: Editor,
      documentSynchronizer: DocumentSynchronizer,
      engine: PatchEngine,
    ): ThinClientEditorSynchronizer {
      // create takes the session first, but the constructor takes the lifetime first. The
      // arguments are matched by name, so reordering either list needs care.
      return ThinClientEditorSynchronizer(
        textControlLifetime,
        session,
        editor,
        editorId,
        editorModel,
        documentSynchronizer,
        engine
      ).also {
        // init runs only once the object is fully constructed, and the private constructor ensures
        // every instance passes through this call.
        it.init()
      }
    }
  }
}
