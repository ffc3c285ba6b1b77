/*
 * Checks that a reformat done on the frontend reaches the backend's copy of the document. The
 * single registered write interceptor runs a document edit as "Reformat Code". The test then waits
 * until the backend's text matches the edited text.
 */
package com.jetbrains.thinclient.actions

import com.intellij.codeInsight.actions.AbstractLayoutCodeProcessorWriteInterceptor
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.requests.waitForRequests
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Test

/** Job A21: the edits of a reformat on the frontend reach the backend as a patch. */
class FrontendLayoutCodeProcessorWriteInterceptorTest {
  @Test
  fun `a reformat's edits are sent to the backend's copy of the document`() {
    val client = editorsClient()
    val editor = client.openEditor("a.kt", "val  x =1\n")
    // Lets pending requests finish so the backend holds the opened document before the edit.
    client.waitForRequests()
    val interceptor = ExtensionPointName<AbstractLayoutCodeProcessorWriteInterceptor>("com.intellij.layoutCodeProcessorWriteInterceptor")
      .extensionList.single()

    val project = client.project()
    // In "val  x =1\n" the range 3 to 9 is "  x =1", and replacing it with " x = 1" gives "val x =
    // 1\n".
    client.onEdt { interceptor.runFileWrite({ editor.document.replaceString(3, 9, " x = 1") }, project, "Reformat Code") }

    // Polls until the backend's copy has exactly the reformatted text.
    waitFor { client.backend.documents.copyOf(editor.textControlId!!.documentId)?.text?.takeIf { it == "val x = 1\n" } }
    client.stop()
  }
}
