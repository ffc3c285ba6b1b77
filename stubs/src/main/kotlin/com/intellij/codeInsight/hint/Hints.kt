// Stand-in for the host platform's editor hints: the hint manager keeps the hints shown (headless,
// none is painted) with the flags that say what hides them; the actions that do not close a hint;
// and the look of hint labels. A question hint (such as an auto-import question) marks its range
// and keeps its action until the user accepts it (Alt+Enter) or the hint is hidden.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.HintHint
import com.intellij.ui.LightweightHint
import com.intellij.ui.awt.RelativePoint
import java.awt.Color
import java.awt.Point
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

abstract class HintManager {
  /** Shows the text as an information hint at the editor's caret. */
  abstract fun showInformationHint(editor: Editor, text: String, listener: javax.swing.event.HyperlinkListener?)

  companion object {
    @JvmStatic
    fun getInstance(): HintManager = HintManagerImpl.getInstanceImpl()


    const val ABOVE: Short = 1
    const val UNDER: Short = 2
    const val LEFT: Short = 3
    const val RIGHT: Short = 4

    const val HIDE_BY_ESCAPE = 0x01
    const val HIDE_BY_ANY_KEY = 0x02
    const val HIDE_BY_LOOKUP_ITEM_CHANGE = 0x04
    const val HIDE_BY_TEXT_CHANGE = 0x08
    const val HIDE_BY_OTHER_HINT = 0x10
    const val HIDE_BY_SCROLLING = 0x20
    const val HIDE_IF_OUT_OF_EDITOR = 0x40
    const val UPDATE_BY_SCROLLING = 0x80
    const val HIDE_BY_MOUSEOVER = 0x100
    const val DONT_CONSUME_ESCAPE = 0x200
    const val HIDE_BY_CARET_MOVE = 0x400
  }
}

class HintManagerImpl private constructor() : HintManager() {
  /** An action that, when it runs, leaves the shown hint open if it asks to be ignored. */
  interface ActionToIgnore {
    fun shouldBeIgnored(): Boolean = true
  }

  private class ShownHint(val hint: LightweightHint, val flags: Int)

  private val hints = CopyOnWriteArrayList<ShownHint>()

  /** The hints shown and not hidden, oldest first. */
  val shownHints: List<LightweightHint> get() = hints.map { it.hint }

  private fun show(hint: LightweightHint, flags: Int, point: RelativePoint) {
    if (flags and HIDE_BY_OTHER_HINT != 0) hideHints(HIDE_BY_OTHER_HINT, false, false)
    hints.add(ShownHint(hint, flags))
    hint.addHintListener(object : com.intellij.ui.HintListener {
      override fun hintHidden(event: java.util.EventObject) {
        hints.removeIf { it.hint == hint }
      }
    })
    hint.show(point)
  }

  /** Shows the component as a hint at the point; [onHintHidden] runs once it is hidden. */
  fun showHint(component: JComponent, point: RelativePoint, flags: Int, timeout: Int, onHintHidden: Runnable?) {
    // The timeout is ignored in this stub, unlike the platform, which hides the hint once it runs
    // out.
    val hint = LightweightHint(component)
    onHintHidden?.let { action ->
      hint.addHintListener(object : com.intellij.ui.HintListener {
        override fun hintHidden(event: java.util.EventObject) = action.run()
      })
    }
    show(hint, flags, point)
  }

  /**
   * This stub ignores timeout, reviveOnEditorChange and hintInfo, which the platform uses.
   */
  fun showEditorHint(hint: LightweightHint, editor: Editor, point: Point, flags: Int, timeout: Int, reviveOnEditorChange: Boolean, hintInfo: HintHint) =
    show(hint, flags, RelativePoint(editor.contentComponent, point))

  /** Shows the hint by the gutter's line, the offset to the right of the gutter's start. */
  fun showGutterHint(hint: LightweightHint, editor: Editor, line: Int, horizontalOffset: Int, flags: Int, timeout: Int, reviveOnEditorChange: Boolean, hintInfo: HintHint) {
    val y = editor.logicalPositionToXY(LogicalPosition(line, 0)).y
    show(hint, flags, RelativePoint(editor.gutter as JComponent, Point(horizontalOffset, y)))
  }

  override fun showInformationHint(editor: Editor, text: String, listener: javax.swing.event.HyperlinkListener?) =
    show(LightweightHint(JLabel(text)), HIDE_BY_ANY_KEY or HIDE_BY_TEXT_CHANGE or HIDE_BY_OTHER_HINT, RelativePoint(editor.contentComponent, editor.logicalPositionToXY(editor.caretModel.logicalPosition)))

  private class Question(val hint: LightweightHint, val action: QuestionAction)

  /** The question's range is marked above the editor's other highlighters. */
  private val QUESTION_LAYER = Int.MAX_VALUE / 2

  @Volatile
  private var question: Question? = null

  /** The question hint shown now, if any. */
  val questionHint: LightweightHint? get() = question?.hint

  /**
   * Shows the hint at the point as the current question, its range marked with the attributes until
   * it is hidden; a question shown before is hidden.
   */
  fun showQuestionHint(editor: Editor, offset1: Int, offset2: Int, point: Point, attributes: TextAttributes, hint: LightweightHint,
                       action: QuestionAction, flags: Int, constraint: Short) {
    question?.hint?.hide()
    val highlighter = editor.markupModel.addRangeHighlighter(offset1, offset2, QUESTION_LAYER, attributes, HighlighterTargetArea.EXACT_RANGE)
    val current = Question(hint, action)
    question = current
    hint.addHintListener(object : com.intellij.ui.HintListener {
      override fun hintHidden(event: java.util.EventObject) {
        highlighter.dispose()
        if (question === current) question = null
      }
    })
    hints.add(ShownHint(hint, flags))
    hint.addHintListener(object : com.intellij.ui.HintListener {
      override fun hintHidden(event: java.util.EventObject) {
        hints.removeIf { it.hint == hint }
      }
    })
    hint.show(editor.contentComponent, point.x, point.y, editor.contentComponent, createHintHint(editor, point, hint, constraint))
  }

  /** The user accepts the current question: its hint is hidden and its action runs. False when there is none. */
  fun performCurrentQuestionAction(): Boolean {
    val current = question ?: return false
    current.hint.hide()
    return current.action.execute()
  }

  fun hideAllHints() = hints.toList().forEach { it.hint.hide() }

  /** Hides the hints with any of the flags of the mask (only the newest when asked). */
  fun hideHints(mask: Int, onlyOne: Boolean, editorChanged: Boolean): Boolean {
    val matching = hints.filter { it.flags and mask != 0 }.asReversed().let { if (onlyOne) it.take(1) else it }
    matching.forEach { it.hint.hide() }
    return matching.isNotEmpty()
  }

  companion object {
    private val instance = HintManagerImpl()

    @JvmStatic
    fun getInstanceImpl(): HintManagerImpl = instance

    /** Where the hint goes by the position: above, below or beside its line. */
    @JvmStatic
    fun getHintPosition(hint: LightweightHint, editor: Editor, pos: LogicalPosition, constraint: Short): Point {
      val point = editor.logicalPositionToXY(pos)
      val size = hint.component.preferredSize
      return when (constraint) {
        ABOVE -> Point(point.x, point.y - size.height)
        LEFT -> Point(point.x - size.width, point.y)
        RIGHT -> Point(point.x, point.y)
        else -> Point(point.x, point.y + editor.lineHeight)
      }
    }

    @JvmStatic
    fun getHintPosition(hint: LightweightHint, editor: Editor, pos: com.intellij.openapi.editor.VisualPosition, constraint: Short): Point =
      getHintPosition(hint, editor, LogicalPosition(pos.line, pos.column), constraint)

    @JvmStatic
    fun getHintPosition(hint: LightweightHint, editor: Editor, point: com.intellij.ui.awt.RelativePoint, constraint: Short): Point =
      getHintPosition(hint, editor, editor.xyToLogicalPosition(point.originalPoint), constraint)

    @JvmStatic
    fun createHintHint(editor: Editor, point: Point, hint: LightweightHint, constraint: Short): HintHint = HintHint(editor, point)
  }
}

object HintUtil {
  private val WARNING_COLOR = Color(0xF5, 0xE6, 0xE7)
  private val INFORMATION_COLOR = Color(0xF7, 0xF7, 0xF7)
  private val BORDER_COLOR = Color(0xC9, 0xC9, 0xC9)

  /** The label of a hint's text. */
  open class HintLabel : JPanel()

  @JvmStatic
  fun createInformationLabel(text: String): JComponent = JLabel(text)

  @JvmStatic
  fun createWarningLabel(text: String): JComponent = JLabel(text).apply {
    isOpaque = true
    background = WARNING_COLOR
  }

  @JvmStatic
  fun getWarningColor(): Color = WARNING_COLOR

  @JvmStatic
  fun getInformationColor(): Color = INFORMATION_COLOR

  @JvmStatic
  fun getHintBorderColor(): Color = BORDER_COLOR

  @JvmField
  val SHORTCUT_FOREGROUND_COLOR: Color = Color(0x78, 0x78, 0x78)

  /** The label of a question hint: its HTML text with the icon. */
  @JvmStatic
  fun createQuestionLabel(text: String, icon: javax.swing.Icon?): JComponent = JLabel(text, icon, JLabel.LEADING).apply {
    isOpaque = true
    background = INFORMATION_COLOR
  }
}

/** What a question hint does when the user accepts it; true when it did it. */
interface QuestionAction {
  fun execute(): Boolean
}

/** A hint that follows its editor's scrolling. */
interface ScrollAwareHint {
  fun editorScrolled()
}
