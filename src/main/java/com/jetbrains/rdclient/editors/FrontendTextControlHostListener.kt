/*
 * Defines an application-level topic on which the text control host announces each binding twice.
 * beforeEditorBound fires before the editor is subscribed, and editorBound fires once its
 * synchronizer is attached. Both methods do nothing by default, so implementations override only
 * what they need.
 */
package com.jetbrains.rdclient.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime

interface FrontendTextControlHostListener {
  fun beforeEditorBound(
    lifetime: Lifetime,
    appSession: ClientAppSession,
    textControlId: TextControlId,
    editorModel: TextControlModel,
    editor: Editor,
  ) {
  }

  fun editorBound(
    lifetime: Lifetime,
    appSession: ClientAppSession,
    textControlId: TextControlId,
    editorModel: TextControlModel,
    editor: Editor,
  ) {
  }

  companion object {
    @Topic.AppLevel
    val TOPIC: Topic<FrontendTextControlHostListener> =
      Topic(FrontendTextControlHostListener::class.java, Topic.BroadcastDirection.NONE, true)
  }
}
