// Stand-in for the host platform's editor API: an editor over a document, with its carets,
// selection, scrolling, markup, foldings and inlays.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Rectangle
import javax.swing.JComponent

enum class EditorKind { UNTYPED, MAIN_EDITOR, CONSOLE, PREVIEW, DIFF }

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val editorKind: EditorKind
  val isViewer: Boolean
  val isDisposed: Boolean
  val virtualFile: VirtualFile?
  val caretModel: CaretModel
  val selectionModel: SelectionModel
  val scrollingModel: ScrollingModel
  val markupModel: MarkupModel
  val foldingModel: FoldingModel
  val inlayModel: InlayModel
  val settings: EditorSettings
  /** The syntax highlighter of the editor's text. */
  val highlighter: com.intellij.openapi.editor.highlighter.EditorHighlighter

  /** The editor's colours: the global scheme's, less those the editor sets itself. */
  val colorsScheme: com.intellij.openapi.editor.colors.EditorColorsScheme
    get() = com.intellij.openapi.editor.colors.EditorColorsManager.getInstance().globalScheme
  val component: JComponent
  val contentComponent: JComponent
  val lineHeight: Int
  val gutter: EditorGutter

  fun offsetToLogicalPosition(offset: Int): LogicalPosition
  fun logicalPositionToOffset(pos: LogicalPosition): Int
  fun offsetToVisualPosition(offset: Int): VisualPosition

  /** The point of the offset in the content component. */
  fun offsetToXY(offset: Int): java.awt.Point

  /** The logical position shown at the point of the content component. */
  fun xyToLogicalPosition(p: java.awt.Point): LogicalPosition

  /** The point of the content component where the logical position shows. */
  fun logicalPositionToXY(pos: LogicalPosition): java.awt.Point

  /** The top of the visual line in the content component. */
  fun visualLineToY(visualLine: Int): Int = visualLine * lineHeight

  val softWrapModel: SoftWrapModel

  /** The visual position shown at the point of the content component. */
  fun xyToVisualPosition(p: java.awt.Point): VisualPosition
  /**
   * Every visual line counts here as lineHeight tall, so block inlays and custom fold regions are
   * not counted. The platform's editor does count them.
   */
  fun yToVisualLine(y: Int): Int = y / lineHeight

  fun addEditorMouseListener(listener: com.intellij.openapi.editor.event.EditorMouseListener)
  fun addEditorMouseListener(listener: com.intellij.openapi.editor.event.EditorMouseListener, parentDisposable: com.intellij.openapi.Disposable)
  fun removeEditorMouseListener(listener: com.intellij.openapi.editor.event.EditorMouseListener)
  fun addEditorMouseMotionListener(listener: com.intellij.openapi.editor.event.EditorMouseMotionListener, parentDisposable: com.intellij.openapi.Disposable)
}

/** A break the editor puts into a long line to fit it, at a range of offsets. */
interface SoftWrap {
  val start: Int
  val end: Int
}

interface SoftWrapModel {
  /** The soft wrap at the offset, if there is one. */
  fun getSoftWrap(offset: Int): SoftWrap?
}

data class LogicalPosition @JvmOverloads constructor(val line: Int, val column: Int, val leansForward: Boolean = false)

data class VisualPosition @JvmOverloads constructor(val line: Int, val column: Int, val leansRight: Boolean = false)

interface Caret : UserDataHolder {
  val editor: Editor
  val caretModel: CaretModel
  val offset: Int
  val logicalPosition: LogicalPosition
  val selectionStart: Int
  val selectionEnd: Int
  val selectionRange: TextRange get() = TextRange(selectionStart, selectionEnd)
  val selectedText: String?
  val isValid: Boolean

  fun hasSelection(): Boolean = selectionStart != selectionEnd
  fun moveToOffset(offset: Int)
  fun moveToLogicalPosition(pos: LogicalPosition) = moveToOffset(editor.logicalPositionToOffset(pos))
  fun setSelection(startOffset: Int, endOffset: Int)
  fun removeSelection() = setSelection(offset, offset)
}

interface CaretModel {
  val allCarets: List<Caret>
  val primaryCaret: Caret
  val currentCaret: Caret
  val caretCount: Int get() = allCarets.size
  /**
   * These defaults use the primary caret. The platform's CaretModel works on the current caret,
   * which differs while the carets are iterated.
   */
  val offset: Int get() = primaryCaret.offset
  val logicalPosition: LogicalPosition get() = primaryCaret.logicalPosition

  fun moveToOffset(offset: Int) = primaryCaret.moveToOffset(offset)
  /** Adds a caret at the position, or answers null when one is there already. */
  fun addCaret(pos: LogicalPosition, makePrimary: Boolean): Caret?
  fun removeCaret(caret: Caret): Boolean
  fun removeSecondaryCarets()
  fun addCaretListener(listener: CaretListener)
  fun addCaretListener(listener: CaretListener, parentDisposable: Disposable)
  fun removeCaretListener(listener: CaretListener)
}

interface SelectionModel {
  val selectionStart: Int
  val selectionEnd: Int
  val selectedText: String?
  fun hasSelection(): Boolean
  fun setSelection(startOffset: Int, endOffset: Int)
  fun removeSelection()
  /** Selects the word (letters, digits, '_') at the caret, if there is one. */
  fun selectWordAtCaret(honorCamelWordsSettings: Boolean)
}

enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }

interface ScrollingModel {
  val visibleArea: Rectangle
  val verticalScrollOffset: Int
  val horizontalScrollOffset: Int
  fun scrollToCaret(scrollType: ScrollType)
  fun scrollTo(pos: LogicalPosition, scrollType: ScrollType)
  fun scrollVertically(scrollOffset: Int)
  fun scrollHorizontally(scrollOffset: Int)
  fun addVisibleAreaListener(listener: VisibleAreaListener)
  fun addVisibleAreaListener(listener: VisibleAreaListener, disposable: Disposable)
  fun removeVisibleAreaListener(listener: VisibleAreaListener)
}

interface FoldRegion : RangeMarker {
  val placeholderText: String
  var isExpanded: Boolean
  val editor: Editor

  /** Regions of a group expand and collapse together. */
  val group: FoldingGroup?

  /** A region that stays collapsed. */
  fun shouldNeverExpand(): Boolean
}

/** Draws a fold region of whole lines in their place; it may give the region a gutter icon. */
interface CustomFoldRegionRenderer {
  fun calcGutterIconRenderer(region: CustomFoldRegion): com.intellij.openapi.editor.markup.GutterIconRenderer? = null
}

/** A fold region of whole lines that its renderer draws. */
interface CustomFoldRegion : FoldRegion {
  val renderer: CustomFoldRegionRenderer

  /** The renderer's gutter icon, as of the last update. */
  val gutterIconRenderer: com.intellij.openapi.editor.markup.GutterIconRenderer?

  /** Asks the renderer again after it changed. */
  fun update()
}

/** Fold regions that expand and collapse together. */
class FoldingGroup private constructor(private val debugName: String) {
  override fun toString() = debugName

  companion object {
    @JvmStatic
    fun newGroup(debugName: String): FoldingGroup = FoldingGroup(debugName)
  }
}

interface FoldingModel {
  val allFoldRegions: Array<FoldRegion>
  fun addFoldRegion(startOffset: Int, endOffset: Int, placeholderText: String): FoldRegion?
  fun removeFoldRegion(region: FoldRegion)
  fun getFoldRegion(startOffset: Int, endOffset: Int): FoldRegion?
  fun isOffsetCollapsed(offset: Int): Boolean
  fun runBatchFoldingOperation(operation: Runnable)

  /** Folds the lines into a region that the renderer draws; null if the lines are folded so already. */
  fun addCustomLinesFolding(startLine: Int, endLine: Int, renderer: CustomFoldRegionRenderer): CustomFoldRegion?
}

interface EditorCustomElementRenderer {
  fun calcWidthInPixels(inlay: Inlay<*>): Int
  fun calcHeightInPixels(inlay: Inlay<*>): Int = inlay.editor.lineHeight
  fun paint(inlay: Inlay<*>, g: java.awt.Graphics, targetRegion: Rectangle, textAttributes: com.intellij.openapi.editor.markup.TextAttributes) {}
  /**
   * This is an empty body. The platform's default draws by calling the Graphics/Rectangle paint
   * above with the region's bounds.
   */
  fun paint(inlay: Inlay<*>, g: java.awt.Graphics2D, targetRegion: java.awt.geom.Rectangle2D, textAttributes: com.intellij.openapi.editor.markup.TextAttributes) {}
  fun getContextMenuGroupId(inlay: Inlay<*>): String? = null
  /**
   * This always gives null here. The platform's default looks up the action group named by
   * getContextMenuGroupId.
   */
  fun getContextMenuGroup(inlay: Inlay<*>): com.intellij.openapi.actionSystem.ActionGroup? = null
  fun calcGutterIconRenderer(inlay: Inlay<*>): com.intellij.openapi.editor.markup.GutterIconRenderer? = null
}

interface Inlay<T : EditorCustomElementRenderer> : Disposable, UserDataHolder {
  enum class Placement { INLINE, ABOVE_LINE, BELOW_LINE, AFTER_LINE_END }

  val editor: Editor
  val offset: Int
  val renderer: T
  val placement: Placement
  val isValid: Boolean
  /** The inlay's place in the content component (null once it is gone). */
  val bounds: Rectangle?
  /** Asks the renderer again after it changed. */
  fun update()
}

/** How an inlay is placed among the others and the text. */
class InlayProperties {
  var isRelatedToPrecedingText = false; private set
  var isShownAbove = false; private set
  var isShownWhenFolded = false; private set
  var isSoftWrappingDisabled = false; private set
  var priority = 0; private set

  fun relatesToPrecedingText(value: Boolean) = apply { isRelatedToPrecedingText = value }
  fun showAbove(value: Boolean) = apply { isShownAbove = value }
  fun showWhenFolded(value: Boolean) = apply { isShownWhenFolded = value }
  fun disableSoftWrapping(value: Boolean) = apply { isSoftWrappingDisabled = value }
  fun priority(value: Int) = apply { priority = value }
}

interface InlayModel {
  fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T>
  fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, renderer: T): Inlay<T>
  fun <T : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T>
  fun getInlineElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>>
  fun getBlockElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>>
  fun getAfterLineEndElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>>
  fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, relatesToPrecedingText: Boolean, priority: Int, renderer: T): Inlay<T>
  fun <T : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, properties: InlayProperties, renderer: T): Inlay<T>
  fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, properties: InlayProperties, renderer: T): Inlay<T>
  fun <T> getAfterLineEndElementsInRange(startOffset: Int, endOffset: Int, type: Class<T>): List<Inlay<out EditorCustomElementRenderer>> =
    getAfterLineEndElementsInRange(startOffset, endOffset).filter { type.isInstance(it.renderer) }
  fun getBlockElementsForVisualLine(visualLine: Int, above: Boolean): List<Inlay<*>>
  fun getInlineElementAt(visualPosition: VisualPosition): Inlay<*>?
  /** Whether the caret's place decides on which side of an edit an inlay at the caret stays. */
  fun setConsiderCaretPositionOnDocumentUpdates(enabled: Boolean)
  /** Runs the operation over the inlays, in one batch if asked. */
  fun execute(batchMode: Boolean, operation: () -> Unit)
}

interface EditorSettings {
  var isLineNumbersShown: Boolean
  var isLineMarkerAreaShown: Boolean
  var isFoldingOutlineShown: Boolean
  var isIndentGuidesShown: Boolean
  var isUseSoftWraps: Boolean
  var isWhitespacesShown: Boolean
  var isCaretRowShown: Boolean
  var isRightMarginShown: Boolean
  var additionalLinesCount: Int
  var additionalColumnsCount: Int
  /** Whether Ctrl+wheel changes the font size: set for a while, then reset to the default. */
  fun setWheelFontChangeEnabled(enabled: Boolean)
  fun resetWheelFontChangeEnabled()
}

/** The keys of the colours that languages share. */
object DefaultLanguageHighlighterColors {
  @JvmField
  val INLINE_PARAMETER_HINT: com.intellij.openapi.editor.colors.TextAttributesKey =
    com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey("INLINE_PARAMETER_HINT")
}
