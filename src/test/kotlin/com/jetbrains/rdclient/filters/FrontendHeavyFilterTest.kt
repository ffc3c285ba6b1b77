/*
 * Checks the hyperlinks that console filters find in output. In two tests a ConsoleViewImpl prints
 * text naming a file that was first written into the client's folder. The test waits for the
 * console's results and checks each link's range. It then follows a link and inspects what the
 * backend's files service recorded: the kind, the link's properties, the text sent and the link's
 * range in that text. The third test calls the project's analyzeStacktraceFilter extension
 * directly, as a FilterMixin over a standalone document.
 */
package com.jetbrains.rdclient.filters

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.FilterMixin
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.extensions.ExtensionsArea
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

class FrontendHeavyFilterTest {
  @Test
  fun `a file name at the very end of console output becomes a link that the backend follows`() {
    val client = TestClient()
    // A real Main.kt is written into the client's folder for the printed name to refer to.
    Files.writeString(client.folder.resolve("Main.kt"), "fun main() {}\n")
    val project = client.project()
    val console = client.onEdt { ConsoleViewImpl(project, true) }
    // "Main.kt:3" ends the output with no newline after it, the case this test covers.
    console.print("Exception in thread \"main\"\n\tat Main.kt:3", ConsoleViewContentType.NORMAL_OUTPUT)

    val link = waitFor { console.results.firstOrNull() }
    val text = client.onEdt { console.editor.document.text }
    // The link's highlight range cuts out exactly "Main.kt:3" from the console text.
    assertEquals("Main.kt:3", text.substring(link.highlightStartOffset, link.highlightEndOffset))

    link.hyperlinkInfo!!.navigate(project)
    val navigation = waitFor { client.backend.files.navigations.firstOrNull() }
    assertEquals(FilterKind.Console, navigation.kind)
    // The backend gets the file name and the line as separate properties.
    assertEquals(mapOf("file" to "Main.kt", "line" to "3"), navigation.hyperlink.properties)
    assertEquals("Main.kt:3", navigation.text.substring(navigation.hyperlink.start, navigation.hyperlink.end))
    client.stop()
  }

  @Test
  fun `in long output each link is found once, at its place, in the overlap of two frames too`() {
    val client = TestClient()
    Files.writeString(client.folder.resolve("Util.kt"), "object Util\n")
    val project = client.project()
    val console = client.onEdt { ConsoleViewImpl(project, true) }
    // Line 97 lies in the five lines that the first two frames of 100 lines share; line 240 is in the last frame.
    val lines = (0 until 250).map { line -> if (line == 97 || line == 240) "line $line at Util.kt:$line" else "line $line" }
    console.print(lines.joinToString("\n"), ConsoleViewContentType.NORMAL_OUTPUT)

    // At least two results before moving on.
    val links = waitFor { console.results.takeIf { it.size >= 2 } }
    // The pause lets any further results arrive, so a link found twice in the overlap of two
    // frames shows up as an extra item in the exact list below.
    Thread.sleep(200)
    val text = client.onEdt { console.editor.document.text }
    assertEquals(listOf("Util.kt:97", "Util.kt:240"),
                 console.results.sortedBy { it.highlightStartOffset }.map { text.substring(it.highlightStartOffset, it.highlightEndOffset) })

    // The line-240 link is chosen because it lies in the last frame.
    links.first { text.substring(it.highlightStartOffset, it.highlightEndOffset) == "Util.kt:240" }.hyperlinkInfo!!.navigate(project)
    val navigation = waitFor { client.backend.files.navigations.firstOrNull() }
    // The backend gets the link's lines and five on either side, and the link's place in that text.
    assertEquals((235..245).joinToString("\n") { lines[it] }, navigation.text)
    assertEquals("Util.kt:240", navigation.text.substring(navigation.hyperlink.start, navigation.hyperlink.end))
    client.stop()
  }

  @Test
  fun `a stack trace given for analysis gets its links from the backend as a stack trace`() {
    val client = TestClient()
    Files.writeString(client.folder.resolve("Main.kt"), "fun main() {}\n")
    val project = client.project()
    // single() requires exactly one such filter registered for the project.
    val filter = ExtensionsArea.getProjectExtensions<Filter>("com.intellij.analyzeStacktraceFilter", project).single() as FilterMixin
    val trace = client.onEdt { EditorFactory.getInstance().createDocument("java.lang.IllegalStateException\n\tat MainKt.main(Main.kt:1)") }
    // The filter may call back on another thread; CopyOnWriteArrayList allows those adds while the
    // test thread reads.
    val highlights = CopyOnWriteArrayList<Filter.ResultItem>()
    filter.applyHeavyFilter(trace, 0, 0) { highlights.addAll(it.resultItems) }

    val link = waitFor { highlights.firstOrNull() }
    assertEquals("Main.kt:1", trace.text.substring(link.highlightStartOffset, link.highlightEndOffset))
    link.hyperlinkInfo!!.navigate(project)
    // Stack-trace links reach the backend as FilterKind.StackTrace, unlike the FilterKind.Console
    // links above.
    assertEquals(FilterKind.StackTrace, waitFor { client.backend.files.navigations.firstOrNull() }.kind)
    client.stop()
  }
}
