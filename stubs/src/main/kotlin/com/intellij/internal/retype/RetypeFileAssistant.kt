// Stand-in for the host's internal "retype file" tool: it types a file's text again into its editor,
// asking its assistants which completion items to accept and telling them when the retype is done.
package com.intellij.internal.retype

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

interface RetypeFileAssistant {
  fun acceptLookupElement(element: LookupElement): Boolean
  fun retypeDone(editor: Editor)

  companion object {
    val EP_NAME = ExtensionPointName<RetypeFileAssistant>("com.intellij.retypeFileAssistant")
  }
}
