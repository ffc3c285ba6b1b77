/*
 * Adds one backend highlighter through the markup console, then runs actions through a Console on
 * a data context that holds the project and the editor. The comparison action is refused until
 * idea.is.internal is set. Once it is set, the action shows a diff whose two sides match.
 * DumpAllHighlighters then writes a dump file that the test reads. The AfterEach method clears the
 * property so that later tests start outside internal mode.
 */
package com.jetbrains.rdclient.internal.markup

import com.intellij.diff.DiffManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rdclient.daemon.documentHighlighters
import com.jetbrains.rdclient.daemon.markupConsole
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.Console
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** H20: in internal mode, the markup tools set the backend's highlighters beside the editor's, and dump them. */
class CompareBackendAndFrontendHighlighterTreesTest {
  /**
   * Runs after each test, even a failed one, so the property set below never leaks.
   */
  @AfterEach
  fun notInternal() {
    System.clearProperty("idea.is.internal")
  }

  @Test
  fun `in internal mode the backend's and the frontend's trees are compared and dumped`() {
    val client = editorsClient()
    // try/finally stops the client even when an assertion fails.
    try {
      val editor = client.openEditor("a.kt", "class A {\n    fun f() = 1\n}\n")
      // Offsets 18 to 19 cover the "f" of "fun f()": "class A {\n" fills offsets 0 to 9, four
      // spaces fill 10 to 13, "fun" fills 14 to 16 and a space fills 17.
      client.markupConsole("backend highlight a.kt 18 19 FUNCTION_DECLARATION")
      waitFor { documentHighlighters(editor).singleOrNull() }
      // The console's output goes to a discarded byte stream.
      val console = Console(client.client, PrintStream(ByteArrayOutputStream()))
      val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, client.project()).add(CommonDataKeys.EDITOR, editor).build()
      val compare = "CompareBackendAndFrontendHighlighterTrees"
      // Without internal mode runAction returns a refusal message instead of running the action.
      assertEquals("Action $compare is not enabled here", client.onEdt { console.runAction(compare, context) })

      System.setProperty("idea.is.internal", "true")
      assertEquals("Action $compare performed", client.onEdt { console.runAction(compare, context) })
      // The last diff shown is the one the action just opened.
      val diff = DiffManager.getInstance().shown.last()
      assertEquals("Backend Tree | Frontend Tree", "${diff.title1} | ${diff.title2}")
      val backendTree = diff.content1.document.text
      assertTrue("FUNCTION_DECLARATION" in backendTree, backendTree)
      // Both sides hold the same single highlighter, so the two dumped trees are equal.
      assertEquals(backendTree, diff.content2.document.text)

      // All highlighters of the editor, each said to be of the backend or the frontend, of the document or the editor.
      client.onEdt { console.runAction("DumpAllHighlighters", context) }
      // The dump is written to a file whose path DumpAction keeps as lastDump.
      val dump = Files.readString(DumpAction.lastDump!!)
      assertTrue("BACKEND DOCUMENT" in dump, dump)
    }
    finally {
      client.stop()
    }
  }
}
