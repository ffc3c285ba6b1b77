/*
 * Tests three editor features that go through the backend: quick documentation and its links, the
 * fix action of an error tooltip, and links in editor tooltips. Each test gets its own client,
 * with a file editor support from editorsClient and a navigation console on it, and the client is
 * stopped after each test. The tests open their own editor and reach the backend's recorded
 * actions or navigations to check what was sent.
 */
package com.jetbrains.thinclient.quickDoc

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInsight.daemon.impl.tooltips.TooltipActionProvider
import com.intellij.codeInsight.highlighting.TooltipLinkHandlerEP
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.documentation.ide.impl.DocumentationManager
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.ex.AsyncTooltipAction
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.HoverTooltipModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.navigationConsole
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.Callable

/** N9, N12, N13: quick documentation from the backend and its links; the fix action and the links of error tooltips. */
class ThinClientEditorDocumentationTargetProviderTest {
  private val client: TestClient = editorsClient()
  private val navigation = client.navigationConsole()

  @AfterEach
  fun stop() = client.stop()

  @Test
  fun `quick documentation shows what the backend gives for the caret, and a link in it shows the linked element's`() {
    client.openEditor("a.txt", "fun foo() = bar\n")
    // Offset 5 is the o inside foo in the editor text, so the documentation asked for is foo's.
    client.console("caret 5")
    // The doc command's reply is the documentation for the caret, with the prefix shown.
    assertEquals("Documentation: The foo function", navigation.command("doc The foo function"))
    val manager = DocumentationManager.getInstance(client.project())
    // resolveLink needs a shown target, which exists only because documentation was shown above;
    // the link names bar.
    val linked = manager.resolveLink(manager.shownTarget!!, "psi_element://bar")!!
    manager.showDocumentation(linked)
    assertEquals("bar", manager.shownHtml)
  }

  @Test
  fun `the fix of an error tooltip is the backend's action, run at the error's offset`() {
    val editor = client.openEditor("a.txt", "val x = y\n")
    client.backend.actions.publish("FixIt", ActionCallStrategyKind.Backend)
    // The backend's tooltip action for this test: action id FixIt, shown as Create 'y'.
    client.backend.navigation.tooltipAction = HoverTooltipModel("FixIt", "Create 'y'")
    val project = client.project()
    val file = client.onEdt { PsiDocumentManager.getInstance(project).getPsiFile(editor.document)!! }
    // The error covers offsets 8 to 9, the y in val x = y.
    val info = HighlightInfo(null, null, HighlightInfoType.HighlightInfoTypeImpl(HighlightSeverity.ERROR, EditorColors.SEARCH_RESULT_ATTRIBUTES),
                             8, 9, "Unresolved y", "Unresolved y", HighlightSeverity.ERROR, false, null, 0, null, null, null, 0, emptyList())
    // The host asks for the tooltip's action off the UI thread.
    val action = java.util.concurrent.Executors.newSingleThreadExecutor().submit(Callable { TooltipActionProvider.calcTooltipAction(info, editor, file) }).get()
    // The action's text arrives asynchronously, so waiting on loaded lets getText return the
    // backend's text.
    runBlocking { (action as AsyncTooltipAction).loaded.await() }
    assertEquals("Create 'y'", action!!.getText())
    // Running the action sends FixIt to the backend, where it was published above with the Backend
    // call strategy.
    client.onEdt { action.execute(editor, null) }
    val received = waitFor { client.backend.actions.received.lastOrNull { it.actionId == "FixIt" } }
    // The offset sent with the action is 8, the start of the error's range.
    assertEquals(8, received.caretOffset)
  }

  @Test
  fun `a link in an editor tooltip goes to the backend with its kind, other links are not handled`() {
    val editor = client.openEditor("a.txt", "val x = y\n")
    // Links with the navigation and element prefixes are handled and forwarded, and the call gives
    // true.
    assertTrue(client.onEdt { TooltipLinkHandlerEP.handleLink("#navigation/a.txt:4", editor) })
    assertTrue(client.onEdt { TooltipLinkHandlerEP.handleLink("#element/y", editor) })
    assertEquals(false, client.onEdt { TooltipLinkHandlerEP.handleLink("#other/y", editor) })
    // Only the two handled links reach the backend, in call order, each recorded with a link
    // prefix.
    assertEquals(listOf("link #navigation/a.txt:4", "link #element/y"), client.backend.navigation.navigated)
  }
}
