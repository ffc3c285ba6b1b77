/*
 * The first test moves the caret into the second argument of "foo(1, 2)" and has the backend send
 * parameter info through a console command. It then reads the hint lines of the editor's parameter
 * info controllers. The nested Session tests set a ParameterInfoContextsModel directly on the text
 * control's parameterInfoModel. They then change its context to suppress the suggestion, or clear
 * the session, and check the hint lines and how often hintContextuallyDisposed fired.
 */
package com.jetbrains.rdclient.parameterInfo

import com.intellij.codeInsight.hint.ParameterInfoControllerBase
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.ParameterInfoContext
import com.jetbrains.rd.ide.model.ParameterInfoContextsModel
import com.jetbrains.rd.ide.model.ParameterInfoRange
import com.jetbrains.rd.ide.model.SignatureItem
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.parameterInfoModel
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import standin.ConsoleCompletion

/** A15: the backend's parameter info shows in a hint at the parameter list of the frontend's editor. */
class FrontendParameterInfoTest {
  /**
   * One list of lines per controller of the editor; an empty list means no hint is shown.
   */
  private fun TestClient.hints(editor: Editor) = onEdt { ParameterInfoControllerBase.controllersOf(editor).map { it.lines } }

  @Test
  fun `the backend's parameter info shows at the parameter list with the parameter at the caret highlighted`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "foo(1, 2)")
    client.console("caret 6")
    // Waits until the backend sees the caret at 6. In "foo(1, 2)" the comma is at 5 and the space
    // at 6, so the caret is in the second parameter.
    waitFor { client.backend.documents.caretsOf(editor.textControlId!!)?.carets?.singleOrNull()?.offset?.offset?.takeIf { it == 6 } }
    ConsoleCompletion(client.backend).command("backend params a.txt 3 a: Int, b: String")
    // The parameter at the caret, b, is wrapped in <b> tags.
    assertEquals(listOf(listOf("a: Int, <b>b: String</b>")), client.hints(editor))
    client.stop()
  }

  /** How the hint follows the backend's session. */
  @Nested
  inner class Session {
    /**
     * Finds the backend's text control model by document id, then by text control id; `!!` fails
     * if either is absent.
     */
    private fun TestClient.control(editor: Editor): TextControlModel {
      val id = editor.textControlId!!
      return backend.protocol.documentsOperationModel.documents[id.documentId]!!.textControls[id]!!
    }

    /**
     * Subscribes before the context and session are set, so no dispose event can be missed.
     */
    private fun TestClient.open(editor: Editor, forcedByUser: Boolean): Pair<ParameterInfoContextsModel, MutableList<Unit>> {
      val item = SignatureItem("a: Int", listOf(0), listOf(6), 0, isDisabled = false, isDeprecated = false)
      val session = ParameterInfoContextsModel(ParameterInfoContext(ParameterInfoRange(3, 4), listOf(item), 0, false, forcedByUser))
      val closed = mutableListOf<Unit>()
      onEdt {
        session.hintContextuallyDisposed.advise(com.jetbrains.rd.util.lifetime.Lifetime.Eternal) { closed.add(it) }
        // The initial context is made current before the session is attached to the text control.
        session.context.set(session.initialContext)
        control(editor).parameterInfoModel.parameterInfo.set(session)
      }
      return session to closed
    }

    @Test
    fun `a hint that popped up by itself closes when the backend suppresses it, and the backend hears why`() {
      val client = editorsClient()
      val editor = client.openEditor("a.txt", "foo(1)")
      val (session, closed) = client.open(editor, forcedByUser = false)
      // One controller, so one hint is shown.
      assertEquals(1, client.hints(editor).size)
      client.onEdt { session.context.set(session.initialContext.copy(suppressSuggestion = true)) }
      assertEquals(emptyList<List<String>>(), client.hints(editor))
      // One hintContextuallyDisposed event is sent when the hint closes on its own.
      assertEquals(1, closed.size)
      client.stop()
    }

    @Test
    fun `a hint the user asked for stays when the backend suppresses it, and closes when the session ends`() {
      val client = editorsClient()
      val editor = client.openEditor("a.txt", "foo(1)")
      val (session, closed) = client.open(editor, forcedByUser = true)
      client.onEdt { session.context.set(session.initialContext.copy(suppressSuggestion = true)) }
      // The hint the user asked for keeps its single line, with the only parameter highlighted.
      assertEquals(listOf(listOf("<b>a: Int</b>")), client.hints(editor))
      assertEquals(0, closed.size)
      // Setting the session to null ends it and closes the hint.
      client.onEdt { client.control(editor).parameterInfoModel.parameterInfo.set(null) }
      assertEquals(emptyList<List<String>>(), client.hints(editor))
      client.stop()
    }
  }
}
