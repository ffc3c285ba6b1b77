/*
 * Declares the hook by which a processor attaches extra behaviour to a client editor from a text
 * control model, with subscriptions scoped to the supplied lifetime.
 */
package com.jetbrains.rdclient.editors.extensionProcessors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime

interface TextControlExtensionProcessor {
  fun process(
    editor: Editor,
    textControlToSubscribe: TextControlModel,
    appSession: ClientAppSession,
    lifetime: Lifetime,
    actualTextControlId: TextControlId,
  )
}
