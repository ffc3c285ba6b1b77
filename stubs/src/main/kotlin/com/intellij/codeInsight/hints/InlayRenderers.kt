// Stand-in for the host platform's inlay hint renderers: they show presentations placed by their
// constraints (in a line, or in a block above or below it), in the order of their priorities.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.InlayTextMetricsStorage
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.SequencePresentation
import com.intellij.codeInsight.hints.presentation.VerticalListInlayPresentation
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Insets
import java.awt.Point
import java.awt.event.MouseEvent

/** Makes inlay presentations; its parts' shapes. */
interface InlayPresentationFactory {
  data class Padding(val left: Int, val right: Int, val top: Int, val bottom: Int)
  data class RoundedCorners(val arcWidth: Int, val arcHeight: Int)

  interface HoverListener {
    fun onHover(event: MouseEvent, translated: Point)
    fun onHoverFinished()
  }
}

data class HorizontalConstraints @JvmOverloads constructor(val priority: Int, val relatesToPrecedingText: Boolean, val placedAtTheEndOfLine: Boolean = false)

data class BlockConstraints(val relatesToPrecedingText: Boolean, val priority: Int)

/** A presentation with where and in which order it goes. */
interface ConstrainedPresentation<P : InlayPresentation, C> {
  val root: P
  val constraints: C
  val priority: Int
}

class HorizontalConstrainedPresentation<P : InlayPresentation>(override val root: P, override val constraints: HorizontalConstraints) :
  ConstrainedPresentation<P, HorizontalConstraints> {
  override val priority: Int get() = constraints.priority
}

class BlockConstrainedPresentation<P : InlayPresentation>(override val root: P, override val constraints: BlockConstraints) :
  ConstrainedPresentation<P, BlockConstraints> {
  override val priority: Int get() = constraints.priority
}

/** Told when an inlay's presentation changed, so that the inlay is laid out again. */
class InlayContentListener(val inlay: Inlay<*>) {
  fun contentChanged() = inlay.update()
}

/** Shows its presentations one after the other, by priority. */
abstract class LinearOrderInlayRenderer<C>(constrainedPresentations: Collection<ConstrainedPresentation<*, C>>,
                                          private val join: (List<InlayPresentation>) -> InlayPresentation) : EditorCustomElementRenderer {
  private val presentations = constrainedPresentations.sortedBy { it.priority }
  var cachedPresentation: InlayPresentation = presentations.singleOrNull()?.root ?: join(presentations.map { it.root })
    private set
  var listener: InlayContentListener? = null

  override fun calcWidthInPixels(inlay: Inlay<*>): Int = cachedPresentation.width
  override fun toString() = cachedPresentation.toString()
}

open class InlineInlayRenderer(constrainedPresentations: Collection<ConstrainedPresentation<*, HorizontalConstraints>>) :
  LinearOrderInlayRenderer<HorizontalConstraints>(constrainedPresentations, ::SequencePresentation)

open class BlockInlayRenderer(val factory: PresentationFactory, constrainedPresentations: Collection<ConstrainedPresentation<*, BlockConstraints>>) :
  LinearOrderInlayRenderer<BlockConstraints>(constrainedPresentations, ::VerticalListInlayPresentation)

/** The space around a block inlay: its indent, and extra lines above and below. */
class BlockInlayWithIndentPaddingProvider(val editor: Editor, val indentStrategy: BlockInlayIndentStrategy, val indentWidthInCharacters: Int,
                                          val extraLinesAbove: Int, val extraLinesBelow: Int) {
  fun padding(inlay: Inlay<*>): Insets {
    val indent = when (indentStrategy) {
      BlockInlayIndentStrategy.INDENT_SPECIFIED_CHARACTERS_NUMBER -> indentWidthInCharacters
      BlockInlayIndentStrategy.ATTACH_TO_FIRST_NON_BLANK_CHARACTER -> {
        val document = editor.document
        val line = document.getLineNumber(inlay.offset)
        document.getText(com.intellij.openapi.util.TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))).takeWhile { it.isWhitespace() }.length
      }
    }
    return Insets(extraLinesAbove * editor.lineHeight, indent * EditorImpl.COLUMN_WIDTH, extraLinesBelow * editor.lineHeight, 0)
  }
}

/** A block inlay renderer that keeps the padding its provider gives for its inlay. */
open class BlockInlayWithPaddingRenderer(private val paddingProvider: BlockInlayWithIndentPaddingProvider, factory: PresentationFactory,
                                         constrainedPresentations: Collection<ConstrainedPresentation<*, BlockConstraints>>) :
  BlockInlayRenderer(factory, constrainedPresentations) {
  var padding: Insets = Insets(0, 0, 0, 0)
    private set

  fun initialize(inlay: Inlay<*>) {
    padding = paddingProvider.padding(inlay)
  }
}

object InlayHintsUtils {
  fun getTextMetricStorage(editor: Editor): InlayTextMetricsStorage = InlayTextMetricsStorage(editor as EditorImpl)
}
