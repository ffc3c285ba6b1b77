/*
 * Runs the backend's usage searches from a console and checks how the frontend shows them: the
 * Find Usages tab text, a grouping toggle in its toolbar, the Show Usages popup, the highlights in
 * the editor, and goto results moved into the Find tool window. Each test instance builds its own
 * editors client, console and navigation helper, and the client is stopped after each test.
 */
package com.jetbrains.rdclient.usages

import com.intellij.find.actions.ShowUsagesAction
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.usages.UsageViewManager
import com.intellij.usages.impl.UsageViewImpl
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.Console
import standin.ConsoleNavigation
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files

/** N1-N5: the backend's usage sessions shown as Find tabs, Show Usages popups and editor highlights. */
class FrontendUsageManagerHostTest {
  private val client: TestClient = editorsClient()
  private val console = Console(client.client, PrintStream(OutputStream.nullOutputStream()))
  /**
   * Navigation commands run their actions through the same console, whose output is discarded.
   */
  private val navigation = ConsoleNavigation(client.backend) { console.runAction(it) }

  /** A word "foo" in two files, the selected editor's caret on its first occurrence. */
  private fun fooInTwoFiles() {
    Files.createDirectories(client.folder.resolve("src"))
    Files.writeString(client.folder.resolve("src/b.txt"), "call foo\nfood\n")
    client.openEditor("a.txt", "fun foo() = foo\n")
    // Offset 5 is inside the first foo of "fun foo() = foo", which spans offsets 4 to 6; the
    // second foo starts at 12.
    client.console("caret 5")
  }

  @AfterEach
  fun stop() = client.stop()

  @Test
  fun `find usages of a word in two files lists both places in a tab, grouped by directory and file`() {
    fooInTwoFiles()
    // Columns are 1-based: offsets 4 and 12 give columns 5 and 13, and foo in "call foo" starts at
    // column 6. "food" is not listed, so only whole words count.
    assertEquals("Usages Usages of 'foo': a.txt: (1: 5) fun foo() = foo | a.txt: (1: 13) fun foo() = foo | src/b.txt: (1: 6) call foo", navigation.command("usages"))
  }

  @Test
  fun `a grouping rule switched off in the tab's toolbar no longer groups its usages`() {
    fooInTwoFiles()
    navigation.command("usages")
    val project = client.project()
    // The tab just opened by the usages command is the last view.
    val view = client.onEdt { UsageViewManager.getInstance(project).views.last() as UsageViewImpl }
    val actions = client.onEdt { view.getToolbarActions().filterIsInstance<ToggleAction>() }
    val directory = actions.single { it.templatePresentation.text == "Directory" }
    client.onEdt { directory.setSelected(AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }, Presentation(), "test"), false) }
    val usage = view.usages.last()
    // With Directory off, the usage in b.txt has a single group, its path under src.
    assertEquals(listOf("src\\b.txt"), client.onEdt { view.getGroups(usage).map { it.getPresentableGroupText() } })
  }

  @Test
  fun `show usages opens a popup with the word's usages`() {
    fooInTwoFiles()
    client.onEdt { console.runAction("ShowUsages") }
    val popup = waitFor { ShowUsagesAction.shownPopups.lastOrNull()?.takeIf { it.isSearchFinished } }
    // Three usages: two in a.txt and one in src/b.txt.
    assertEquals(3, popup.usages.size)
  }

  @Test
  fun `highlight usages marks the word's occurrences in the editor, the one at the caret as written`() {
    fooInTwoFiles()
    val project = client.project()
    val editor = client.onEdt { (FileEditorManager.getInstance(project).selectedEditor as TextEditor).editor }
    client.onEdt { console.runAction("HighlightUsagesInFile") }
    val found = waitFor {
      (editor.markupModel as MarkupModelEx).allHighlighters.filter { it.textAttributesKey in setOf(EditorColors.SEARCH_RESULT_ATTRIBUTES, EditorColors.WRITE_SEARCH_RESULT_ATTRIBUTES) }
        .takeIf { it.size == 2 }
    }
    // The foo at the caret (offset 4) gets the write attributes, and the one at offset 12 gets the
    // plain search attributes.
    assertEquals(listOf(4 to EditorColors.WRITE_SEARCH_RESULT_ATTRIBUTES, 12 to EditorColors.SEARCH_RESULT_ATTRIBUTES),
                 found.map { it.startOffset to it.textAttributesKey }.sortedBy { it.first })
  }

  @Test
  fun `goto results shown in the find tool window list the files matching the pattern`() {
    Files.writeString(client.folder.resolve("Main.kt"), "")
    client.openEditor("Other.kt", "")
    // The pattern matches Main.kt only, not the open Other.kt.
    navigation.command("goto mai")
    val project = client.project()
    client.onEdt { SearchEverywhereManager.getInstance(project).currentPopup!!.showInFindWindow() }
    // Polls the newest usage view until it holds usages.
    val view = waitFor { UsageViewManager.getInstance(project).views.lastOrNull()?.let { it as UsageViewImpl }?.takeIf { it.usages.isNotEmpty() } }
    // Each usage's text fragments are joined into one string so the file name can be compared.
    assertEquals(listOf("Main.kt"), view.usages.map { usage -> usage.presentation.text.joinToString("") { it.text } })
  }
}
