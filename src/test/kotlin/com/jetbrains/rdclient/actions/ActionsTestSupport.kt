package com.jetbrains.rdclient.actions

import com.intellij.openapi.editor.Editor
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor

/** Opens the file in an editor tab, as the console does, once the editor is bound to the backend's text control. */
fun TestClient.openBoundEditor(name: String, text: String): Editor {
  val editor = openEditor(name, text)
  // Waits until the text control id is set, because backend calls on the editor need it.
  waitFor { editor.textControlId }
  return editor
}
