/*
 * Runs the two language-split actions through a console and checks what they produce. Anything a
 * dialog asks for is queued on Messages.answers before the action runs. The table generator's
 * output is read back from the open editors. The split check's output is read from captured
 * standard output and from the report viewer it opens.
 */
package com.jetbrains.thinclient.lang

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.ui.DialogAnswer
import com.intellij.openapi.ui.Messages
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.Console
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

class RdLanguageSplitActionsTest {
  /**
   * Redirects System.out to a buffer while action runs and restores the original stream in
   * finally, even if action throws; autoflush keeps the buffer current for polling.
   */
  private fun <T> capturingOutput(action: (ByteArrayOutputStream) -> T): T {
    val out = ByteArrayOutputStream()
    val original = System.out
    System.setOut(PrintStream(out, true))
    try {
      return action(out)
    }
    finally {
      System.setOut(original)
    }
  }

  @Test
  fun `the table generator turns the chosen spreadsheet export into rows of code, leaving out rows it cannot read`() {
    val client = TestClient()
    client.project()
    val csv = client.folder.resolve("split.csv")
    // Two heading lines and the column row come before the data, and the blank line is skipped.
    // The EP name column picks the union case: a plain name gives EPName with the interface,
    // "implementations" gives ImplementationsOf, and "topic" gives Topic. A non-numeric order such
    // as x gives null. The row with ??? and the two-column row are dropped.
    Files.writeString(csv, """
      Local editor UX
      exported
      Order, EP name, Interface, Where it runs
      1, com.intellij.lang.parserDefinition, com.intellij.lang.ParserDefinition, common
      2, implementations, com.intellij.Foo, fe or be

      x, topic, com.intellij.Bar, backend
      3, ???, com.intellij.Baz, fe
      4, a.b.c
    """.trimIndent())
    // The queued answer supplies the path the action asks for when it runs.
    Messages.answers.add(DialogAnswer(csv.toString()))
    val console = Console(client.client, System.out)
    assertEquals("Action RdLanguageSplitGenerateTableAction performed", client.onEdt { console.runAction("RdLanguageSplitGenerateTableAction") })

    // single fails unless exactly one editor's text starts with CsvRow.
    val code = client.onEdt { EditorFactory.getInstance().allEditors.map { it.document.text }.single { it.startsWith("CsvRow") } }
    assertEquals("""
      CsvRow(1, EPNameUnion.EPName("com.intellij.lang.parserDefinition", "com.intellij.lang.ParserDefinition"), WhereItRuns.COMMON),
      CsvRow(2, EPNameUnion.ImplementationsOf("com.intellij.Foo"), WhereItRuns.FE_OR_BE),
      CsvRow(null, EPNameUnion.Topic("com.intellij.Bar"), WhereItRuns.BE),
    """.trimIndent(), code)

    // An export with no readable row gives an empty table.
    Files.writeString(csv, "Local editor UX\nexported\nOrder, EP name, Interface, Where it runs\n4, a.b.c\n")
    Messages.answers.add(DialogAnswer(csv.toString()))
    assertEquals("Action RdLanguageSplitGenerateTableAction performed", client.onEdt { console.runAction("RdLanguageSplitGenerateTableAction") })
    // The empty table shows up as exactly one editor whose text is empty.
    assertEquals(1, client.onEdt { EditorFactory.getInstance().allEditors.count { it.document.text.isEmpty() } })
    client.stop()
  }

  @Test
  fun `the split check compares the chosen frontend plugin with the chosen backend one and shows the report`() {
    val client = TestClient()
    val project = client.project()
    val pluginId = "com.intellij.platform.frontend.split"
    // Presetting both last choices makes the frontend and backend choosers default to the same
    // plugin id.
    PropertiesComponent.getInstance(project).setValue("RdLanguageSplitHelperAction.lastChosenFrontendPlugin", pluginId)
    PropertiesComponent.getInstance(project).setValue("RdLanguageSplitHelperAction.lastChosenBackendPlugin", pluginId)
    val console = Console(client.client, System.out)
    val output = capturingOutput { out ->
      assertEquals("Action RdLanguageSplitHelperAction performed", client.onEdt { console.runAction("RdLanguageSplitHelperAction") })
      // Polling happens inside the capture, so the wait ends once the modules section has been
      // printed.
      waitFor { out.toString().takeIf { "[Modules Info]" in it } }
    }
    // One chooser line is printed for each side, frontend and backend.
    assertEquals(2, output.lines().count { it.startsWith("[Choose Plugin to Check]") })
    // The report of the modules is shown in a viewer of its own.
    waitFor { EditorFactory.getInstance().allEditors.firstOrNull { (it as? EditorEx)?.highlighter?.file?.name == "report.md" } }
    client.stop()
  }
}
