// Stand-in for the host's UI of navigation: "usages" runs Find Usages at the caret of the selected
// editor, "goto PATTERN" types the pattern into Go to File, "find TEXT" into Find in Files, "doc [TEXT]"
// shows the quick documentation at the caret (the backend's being TEXT when given); "show" tells the
// usage views, the goto and find results and the documentation that the frontend holds.
package standin

import com.intellij.find.FindInFilesPopup
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereManager
import com.intellij.lang.documentation.ide.impl.DocumentationManager
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.usages.UsageViewManager
import com.intellij.usages.impl.UsageViewImpl
import java.awt.EventQueue
import java.nio.file.Path

class ConsoleNavigation(private val backend: Backend, private val runAction: (String) -> String) {
  val commands = "usages, goto PATTERN, find TEXT, doc [TEXT]"

  /** Runs the line if it is a navigation command; answers what to print, or null for no such command. */
  fun command(line: String): String? {
    val word = line.substringBefore(' ')
    val argument = line.substringAfter(' ', "").trim()
    val project = ProjectManager.getInstance().openProjects.firstOrNull()
    return when {
      line == "usages" -> project?.let(::usages) ?: "No open project"
      word == "goto" && argument.isNotEmpty() -> project?.let { goto(it, argument) } ?: "No open project"
      word == "find" && argument.isNotEmpty() -> project?.let { find(it, argument) } ?: "No open project"
      word == "doc" -> project?.let { doc(it, argument) } ?: "No open project"
      else -> null
    }
  }

  private fun <T> onEdt(action: () -> T): T {
    var result: Result<T>? = null
    EventQueue.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }

  /** Waits (up to ten seconds) until the condition holds; whether it does. */
  private fun waitFor(condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
      if (System.currentTimeMillis() > deadline) return false
      Thread.sleep(20)
    }
    EventQueue.invokeAndWait {}
    return true
  }

  private fun usages(project: Project): String {
    val views = UsageViewManager.getInstance(project).views
    val before = views.toList()
    val result = onEdt { runAction("FindUsages") }
    if (!waitFor { views.any { it !in before && it is UsageViewImpl && !it.isSearchInProgress() } }) return "$result; no usages shown"
    return describe(views.last { it !in before } as UsageViewImpl)
  }

  private fun goto(project: Project, pattern: String): String {
    val result = onEdt { runAction("GotoFile") }
    val popup = SearchEverywhereManager.getInstance(project).currentPopup ?: return result
    popup.search(pattern)
    waitFor { !popup.isSearching }
    return describeGoto(project) ?: "Goto: none"
  }

  private fun find(project: Project, text: String): String {
    val result = onEdt { runAction("FindInPath") }
    val popup = FindInFilesPopup.shown.lastOrNull() ?: return result
    popup.search(text)
    waitFor { !popup.isSearching }
    return describeFind() ?: "Find in files: none"
  }

  private fun doc(project: Project, text: String): String {
    backend.navigation.documentation = text.ifEmpty { null }
    val manager = DocumentationManager.getInstance(project)
    val before = manager.shownTarget
    val result = onEdt { runAction("QuickJavaDoc") }
    if (!waitFor { manager.shownTarget !== before && manager.shownHtml != null }) return "$result; no documentation shown"
    return "Documentation: ${manager.shownHtml}"
  }

  private fun relative(path: String) = runCatching { backend.folder.toAbsolutePath().relativize(Path.of(path)).toString() }.getOrDefault(path)

  /** A usage view: its tab, then each usage with its groups (outermost first) and its text. */
  private fun describe(view: UsageViewImpl): String =
    "Usages ${view.presentation.tabText}: " + view.usages.joinToString(" | ") { usage ->
      view.getGroups(usage).joinToString("/") { it.getPresentableGroupText() } + ": " + usage.presentation.text.joinToString("") { it.text }
    }.ifEmpty { "none" }

  private fun describeGoto(project: Project): String? {
    val popup = SearchEverywhereManager.getInstance(project).currentPopup ?: return null
    return "Goto '${popup.pattern}': " + popup.foundItems.joinToString { (_, found) ->
      (found.item as? NavigationItem)?.presentation?.let { listOfNotNull(it.presentableText, it.locationString).joinToString(" ") } ?: found.item.toString()
    }.ifEmpty { "none" }
  }

  private fun describeFind(): String? {
    val popup = FindInFilesPopup.shown.lastOrNull() ?: return null
    return "Find in files '${popup.findModel.stringToFind}': " + popup.usages.joinToString(" | ") { usage ->
      "${relative(usage.path)}:${usage.line + 1}: ${usage.presentation.plainText}"
    }.ifEmpty { "none" }
  }

  /** Lines of what the frontend holds: its usage views, goto and find results, and the documentation shown. */
  fun describe(): List<String> {
    val project = ProjectManager.getInstance().openProjects.firstOrNull() ?: return emptyList()
    val views = UsageViewManager.getInstance(project).views.filterIsInstance<UsageViewImpl>().map(::describe)
    val documentation = DocumentationManager.getInstance(project).shownHtml?.let { "Documentation: $it" }
    return views.ifEmpty { listOf("Usage views: none") } + listOfNotNull(describeGoto(project), describeFind(), documentation)
  }
}
