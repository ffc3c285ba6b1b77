// Stand-in for the host's UI of completion and parameter info: "backend complete ITEM[,ITEM...]" makes
// the backend offer the selected editor a lookup of the items, "backend params PATH OFFSET TEXT" makes
// it open the parameter info of the signature TEXT at the parameter list starting at OFFSET; "show"
// tells each open editor's lookup and parameter info hints.
package standin

import com.intellij.codeInsight.hint.ParameterInfoControllerBase
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupManager
import com.jetbrains.rdclient.completion.tryGetProtocolItem
import java.awt.EventQueue

class ConsoleCompletion(private val backend: Backend) {
  val commands = "backend complete ITEM[,ITEM...], backend params PATH OFFSET TEXT"

  /** Runs the line if it is a completion command; answers what to print, or null for no such command. */
  fun command(line: String): String? {
    val words = line.split(" ", limit = 5)
    if (words.size < 3 || words[0] != "backend") return null
    val action: () -> String = when {
      words[1] == "complete" -> { -> backend.completion.complete(line.substringAfter("complete ").split(",").map { it.trim() }.filter { it.isNotEmpty() }) }
      words[1] == "params" && words.size == 5 && words[3].toIntOrNull() != null -> { -> backend.completion.parameterInfo(words[2], words[3].toInt(), words[4]) }
      else -> return null
    }
    var result = ""
    EventQueue.invokeAndWait { result = action() }
    return result
  }

  /** Lines per open editor: its lookup's items (the selected one marked) and its parameter info hints. */
  fun describe(): List<String> {
    return describeOpenEditors(backend.folder) { _, editor, file ->
      val lookup = LookupManager.getActiveLookup(editor)
      val items = lookup?.items?.joinToString { item ->
        val text = tryGetProtocolItem(item)?.let { LookupElementPresentation().also(it::renderElement).itemText } ?: item.toString()
        if (item === lookup.currentItem) "[$text]" else text
      }
      val hints = ParameterInfoControllerBase.controllersOf(editor).joinToString { "at ${it.parameterListStart}: " + it.lines.joinToString(" | ") }
      listOf("Lookup in $file: " + (items ?: "none"), "Parameter info in $file: " + hints.ifEmpty { "none" })
    }
  }
}
