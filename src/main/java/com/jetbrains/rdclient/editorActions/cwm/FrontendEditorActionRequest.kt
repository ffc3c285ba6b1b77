/*
 * Common view of editor action requests: target editor and optional command info.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.jetbrains.rd.ide.model.TextControlId

interface FrontendEditorActionRequest {
  val editorId: TextControlId
  val info: EditorActionCommandInfo?
}
