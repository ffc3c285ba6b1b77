// Stand-in for the host platform's intention menu model: an intention with its text as shown, the
// groups of the menu in their order, and the banner of file-level problems above an editor.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import javax.swing.JLabel
import javax.swing.JPanel

/** An intention with the text it had when the menu was made; intentions sort by that text. */
class IntentionActionWithTextCaching(val action: IntentionAction) : Comparable<IntentionActionWithTextCaching> {
  val text: String = action.getText()

  override fun compareTo(other: IntentionActionWithTextCaching): Int = text.compareTo(other.text)
}

/** The intentions of one place in an editor, as the menu collects them. */
class CachedIntentions(val intentions: List<IntentionActionWithTextCaching>)

/** Extension point "com.intellij.intentionsOrderProvider": puts the intentions of a menu in their order. */
interface IntentionsOrderProvider {
  fun getSortedIntentions(context: CachedIntentions, intentions: List<IntentionActionWithTextCaching>): List<IntentionActionWithTextCaching>
}

/** The groups of the intention menu; a higher priority shows first. */
enum class IntentionGroup(val priority: Int) {
  ERROR(60), INSPECTION(50), NOTIFICATION(40), GUTTER(30), OTHER(20), EMPTY_ACTION(10)
}

object DefaultIntentionsOrderProvider {
  /** A higher priority weighs more. */
  @JvmStatic
  fun getPriorityWeight(priority: PriorityAction.Priority): Int = (PriorityAction.Priority.values().size - priority.ordinal) * 10
}

/** The banner of a file-level problem above an editor, with its text and severity. */
class FileLevelIntentionComponent(
  val description: String,
  val severity: HighlightSeverity,
  val gutterMark: Any?,
  val intentions: List<Any>?,
  val psiFile: PsiFile,
  val editor: Editor,
  val tooltip: String?,
) : JPanel() {
  init {
    add(JLabel(description))
    toolTipText = tooltip
  }
}
