// Stand-in for the host's UI of completion and parameter info: "backend complete ITEM[,ITEM...]" makes
// the backend offer the selected editor a lookup of the items, "backend params PATH OFFSET TEXT" makes
// it open the parameter info of the signature TEXT at the parameter list starting at OFFSET,
// "backend summary TITLE|TEXT[|TITLE|TEXT...]" makes it open the summary popup of its lookup; "show"
// tells each open editor's lookup, the summary popup shown beside it and parameter info hints.
package standin

import com.intellij.codeInsight.hint.ParameterInfoControllerBase
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.ui.popup.util.PopupUtil
import com.intellij.ui.popup.AbstractPopup
import com.jetbrains.rdclient.completion.summaryInfo.SummaryInfoViewItem
import com.jetbrains.rdclient.completion.tryGetProtocolItem
import java.awt.Container
import java.awt.EventQueue
import java.awt.Window
import javax.swing.JList
import javax.swing.JTextPane

class ConsoleCompletion(private val backend: Backend) {
  val commands = "backend complete ITEM[,ITEM...], backend summary TITLE|TEXT[|TITLE|TEXT...], backend params PATH OFFSET TEXT"

  /** Runs the line if it is a completion command; answers what to print, or null for no such command. */
  fun command(line: String): String? {
    val words = line.split(" ", limit = 5)
    if (words.size < 3 || words[0] != "backend") return null
    val action: () -> String = when {
      words[1] == "complete" -> { -> backend.completion.complete(line.substringAfter("complete ").split(",").map { it.trim() }.filter { it.isNotEmpty() }) }
      words[1] == "summary" -> { -> backend.completion.summary(line.substringAfter("summary ").split("|").chunked(2) { it[0] to it.getOrElse(1) { "" } }) }
      words[1] == "params" && words.size == 5 && words[3].toIntOrNull() != null -> { -> backend.completion.parameterInfo(words[2], words[3].toInt(), words[4]) }
      else -> return null
    }
    var result = ""
    EventQueue.invokeAndWait { result = action() }
    return result
  }

  /**
   * Lines per open editor: its lookup's items (the selected one marked), the summary popup on screen
   * beside it (its entries' titles and its side) and its parameter info hints.
   */
  fun describe(): List<String> {
    return describeOpenEditors(backend.folder) { _, editor, file ->
      val lookup = LookupManager.getActiveLookup(editor)
      val items = lookup?.items?.joinToString { item ->
        val text = tryGetProtocolItem(item)?.let { LookupElementPresentation().also(it::renderElement).itemText } ?: item.toString()
        if (item === lookup.currentItem) "[$text]" else text
      }
      val hints = ParameterInfoControllerBase.controllersOf(editor).joinToString { "at ${it.parameterListStart}: " + it.lines.joinToString(" | ") }
      listOf("Lookup in $file: " + (items ?: "none"), "Summary popup in $file: " + ((lookup as? LookupImpl)?.let(::summaryPopup) ?: "none"),
             "Parameter info in $file: " + hints.ifEmpty { "none" })
    }
  }

  /** The popup on screen whose focus component is the lookup's list: its side of the list and its entries' titles. */
  private fun summaryPopup(lookup: LookupImpl): String? {
    val popup = Window.getWindows().filter { it.isShowing }.mapNotNull { PopupUtil.getPopupFor(it) as? AbstractPopup }
                  .firstOrNull { it.preferredFocusComponent === lookup.component && lookup.component.isShowing } ?: return null
    val list = generateSequence(listOf<java.awt.Component>(popup.content)) { level -> level.flatMap { (it as? Container)?.components?.toList().orEmpty() }.ifEmpty { null } }
                 .flatten().filterIsInstance<JList<*>>().firstOrNull()
    val titles = (0 until (list?.model?.size ?: 0)).mapNotNull { index ->
      ((list!!.model.getElementAt(index) as? SummaryInfoViewItem)?.component?.getComponent(0) as? JTextPane)?.document?.let { it.getText(0, it.length).trim() }
    }
    val left = popup.content.locationOnScreen.x
    val lookupLeft = lookup.component.locationOnScreen.x
    val side = when {
      left >= lookupLeft + lookup.component.width -> "right of the lookup"
      left + popup.content.width <= lookupLeft -> "left of the lookup"
      else -> "over the lookup"
    }
    return "$side: " + titles.joinToString()
  }
}
