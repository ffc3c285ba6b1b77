// Stand-in for the host's UI of settings: "backend settings-page ID|NAME|OPTION|VALUE" makes the
// backend offer a settings page with one option, "backend setting VALUE" changes the value the page
// shows on the backend, "backend locale TAG REGION" and "backend new-ui on|off" change the backend's
// language, region and UI generation; "show" tells them with the frontend's own and its Settings tree.
package standin

import com.intellij.ide.RegionSettings
import com.intellij.l10n.LocalizationUtil
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ex.ConfigurableExtensionPointUtil
import com.intellij.openapi.options.newEditor.ConfigurableMarkerProvider
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.ExperimentalUI
import java.awt.EventQueue

class ConsoleSettings(private val client: Client) {
  val commands = "backend settings-page ID|NAME|OPTION|VALUE, backend setting VALUE, backend locale TAG REGION, backend new-ui on|off"

  /** Runs the line if it is one of these commands; answers what to print (null when it is not one). */
  fun command(line: String): String? {
    val words = line.split(" ", limit = 3)
    if (words.size < 3 || words[0] != "backend") return null
    val settings = client.backend.settings
    val argument = words[2].trim()
    return when (words[1]) {
      "settings-page" -> {
        val parts = argument.split("|").map { it.trim() }.takeIf { it.size == 4 } ?: return null
        EventQueue.invokeAndWait { settings.publishPage(parts[0], parts[1], parts[2], parts[3]) }
        "Backend settings page ${parts[1]} published"
      }
      "setting" -> {
        EventQueue.invokeAndWait { settings.editPage(argument) }
        "Backend page shows $argument"
      }
      "locale" -> {
        val (tag, region) = argument.split(" ").takeIf { it.size == 2 } ?: return null
        EventQueue.invokeAndWait { settings.setLocaleAndRegion(tag, region) }
        "Backend language $tag, region $region"
      }
      "new-ui" -> {
        if (argument != "on" && argument != "off") return null
        EventQueue.invokeAndWait { settings.setNewUi(argument == "on") }
        "Backend new UI $argument"
      }
      else -> null
    }
  }

  /** The backend's settings, the frontend's UI generation, language and region, and its Settings tree (on the UI thread). */
  fun describe(): List<String> {
    val project = ProjectManager.getInstance().openProjects.firstOrNull() ?: ProjectManager.getInstance().defaultProject
    val pages = mutableListOf<String>()
    val shown = mutableListOf<Configurable>()
    fun visit(configurables: Array<Configurable>, depth: Int) {
      for (page in configurables) {
        shown.add(page)
        pages.add("  ".repeat(depth) + page.displayName + ((page as? ConfigurableMarkerProvider)?.markerText?.let { " ($it)" } ?: ""))
        (page as? Configurable.Composite)?.let { visit(it.configurables, depth + 1) }
      }
    }
    visit(ConfigurableExtensionPointUtil.getConfigurableGroup(project, true).configurables, 0)
    shown.forEach { it.disposeUIResources() }
    return client.backend.settings.describe() + listOf(
      "New UI: " + if (ExperimentalUI.isNewUI()) "on" else "off",
      "Language: ${LocalizationUtil.getLocale().toLanguageTag()}, region: ${RegionSettings.getRegion().externalName()}",
      "Settings: " + pages.joinToString(" | ").ifEmpty { "none" },
    )
  }
}
