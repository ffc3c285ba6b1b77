/*
 * Sends a typed character and its editor id as an RdTypeKeyRequest with a null patch, for typing
 * whose result was applied locally.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.RdTypeKeyRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.requests.FrontendSimpleRequest

/**
 * Patch of type is processed locally.
 */
class PhantomTypeKeyRequest(private val char: Char, private val editorId: TextControlId) : FrontendSimpleRequest() {
  override fun createModel(): RdTypeKeyRequest =
    RdTypeKeyRequest(char, editorId, null)

  override fun debugDescription() = "Phantom type key $char, editor=${editorId.toDebugString()}"
}
