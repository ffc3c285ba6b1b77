/*
 * Extension contract that votes on whether a document gets bound.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Document
import com.intellij.util.ThreeState

interface FrontendDocumentBindingPolicy {
  fun shouldBind(document: Document): ThreeState
}
