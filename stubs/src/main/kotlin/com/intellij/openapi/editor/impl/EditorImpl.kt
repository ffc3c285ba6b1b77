// Stand-in for the host platform's editor implementation: headless, with real carets, selection,
// a scroll position over a fixed-size viewport, markup, foldings and inlays. Positions count
// lines and columns in characters.
package com.intellij.openapi.editor.impl

import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingModel
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.MarkupModelImpl
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.editor.state.ObservableStateBase
import java.awt.Color
import java.awt.Rectangle
import javax.swing.border.Border
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

open class EditorImpl(
  final override val document: Document,
  final override val project: Project?,
  final override val editorKind: EditorKind,
  override var isViewer: Boolean = false,
) : UserDataHolderBase(), EditorEx {
  override var isDisposed: Boolean = false
    internal set
  override var file: VirtualFile? = null
  override var highlighter: EditorHighlighter = EditorHighlighter(null).also { it.document = document }
    set(value) {
      value.document = document
      field = value
    }
  override var headerComponent: JComponent? = null
  override var permanentHeaderComponent: JComponent? = null
  override val virtualFile: VirtualFile? get() = file

  /** The data context of the editor's component. */
  override val dataContext: DataContext get() = DataManager.getInstance().getDataContext(contentComponent)

  /** Types the text as key presses would, one character after the other. */
  fun type(text: String) {
    for (c in text) TypedAction.getInstance().actionPerformed(this, c, dataContext)
  }

  override val lineHeight: Int get() = LINE_HEIGHT
  override val contentComponent: JComponent = EditorComponentImpl(this)
  override val scrollPane: javax.swing.JScrollPane = com.intellij.ui.components.JBScrollPane(contentComponent).apply {
    verticalScrollBar = com.intellij.ui.components.JBScrollBar()
  }
  override val component: JComponent = JPanel().apply { add(scrollPane) }
  override val gutterComponentEx: com.intellij.openapi.editor.ex.EditorGutterComponentEx get() = gutter
  override var contextMenuGroupId: String? = null
  private var oneLineMode: Boolean = false

  /**
   * Only stored: no code in this stub reads it, whereas one-line mode changes how the platform's
   * editor lays out and handles its text.
   */
  override fun setOneLineMode(isOneLineMode: Boolean) {
    oneLineMode = isOneLineMode
  }

  override fun setHorizontalScrollbarVisible(visible: Boolean) {
    scrollPane.horizontalScrollBarPolicy = if (visible) javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS else javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
  }

  override fun setVerticalScrollbarVisible(visible: Boolean) {
    scrollPane.verticalScrollBarPolicy = if (visible) javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS else javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
  }
  override val markupModel: MarkupModelImpl = MarkupModelImpl(document)
  override val settings: EditorSettings = SettingsImpl()
  override val colorsScheme: com.intellij.openapi.editor.colors.EditorColorsScheme =
    EditorColorsSchemeImpl(com.intellij.openapi.editor.colors.EditorColorsManager.getInstance().globalScheme)
  override val gutter: EditorGutterComponentImpl = EditorGutterComponentImpl(this)
  override var backgroundColor: Color? = null
  var placeholder: CharSequence? = null
  var border: Border? = null

  /** The editor's own state by name, as the backend sets it. */
  val state: ObservableStateBase = object : ObservableStateBase() {
    init {
      booleanProperty("isViewer", { isViewer }, { isViewer = it })
      property<Color?>("backgroundColor", { backgroundColor }, { backgroundColor = it })
      property<CharSequence?>("placeholder", { placeholder }, { placeholder = it })
      property<Border?>("border", { border }, { border = it })
    }
  }

  private val documentListener = object : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
      if (getUserData(DISABLE_CARET_POSITION_KEEPING) != true) caretModel.documentChanged(event)
    }
  }

  init {
    document.addDocumentListener(documentListener)
  }

  /** Disposed when the editor is released. */
  val disposable: Disposable = Disposer.newDisposable("EditorImpl")

  internal fun release() {
    isDisposed = true
    Disposer.dispose(disposable)
    document.removeDocumentListener(documentListener)
    inlayModel.inlays.toList().forEach { Disposer.dispose(it) }
  }

  /**
   * Columns are characters here, so a tab counts as one column, while the platform's editor widens
   * a tab to the next tab stop.
   */
  override fun offsetToLogicalPosition(offset: Int): LogicalPosition {
    val clamped = offset.coerceIn(0, document.textLength)
    val line = document.getLineNumber(clamped)
    return LogicalPosition(line, clamped - document.getLineStartOffset(line))
  }

  override fun logicalPositionToOffset(pos: LogicalPosition): Int {
    if (pos.line >= document.lineCount) return document.textLength
    val start = document.getLineStartOffset(pos.line)
    return minOf(start + pos.column, document.getLineEndOffset(pos.line))
  }

  override fun offsetToVisualPosition(offset: Int): VisualPosition = offsetToLogicalPosition(offset).let { VisualPosition(it.line, it.column) }

  fun offsetToVisualLine(offset: Int): Int = offsetToVisualPosition(offset).line

  override fun xyToLogicalPosition(p: java.awt.Point): LogicalPosition = LogicalPosition(p.y / LINE_HEIGHT, p.x / COLUMN_WIDTH)

  override fun logicalPositionToXY(pos: LogicalPosition): java.awt.Point = java.awt.Point(pos.column * COLUMN_WIDTH, pos.line * LINE_HEIGHT)

  /** Headless, lines are never wrapped. */
  override val softWrapModel: com.intellij.openapi.editor.SoftWrapModel = object : com.intellij.openapi.editor.SoftWrapModel {
    override fun getSoftWrap(offset: Int): com.intellij.openapi.editor.SoftWrap? = null
  }

  override fun xyToVisualPosition(p: java.awt.Point): VisualPosition = xyToLogicalPosition(p).let { VisualPosition(it.line, it.column) }

  private val mouseListeners = CopyOnWriteArrayList<com.intellij.openapi.editor.event.EditorMouseListener>()
  private val mouseMotionListeners = CopyOnWriteArrayList<com.intellij.openapi.editor.event.EditorMouseMotionListener>()
  private val focusListeners = CopyOnWriteArrayList<com.intellij.openapi.editor.ex.FocusChangeListener>()

  override fun addEditorMouseListener(listener: com.intellij.openapi.editor.event.EditorMouseListener) { mouseListeners.add(listener) }
  override fun addEditorMouseListener(listener: com.intellij.openapi.editor.event.EditorMouseListener, parentDisposable: Disposable) {
    mouseListeners.add(listener)
    Disposer.register(parentDisposable) { mouseListeners.remove(listener) }
  }
  override fun removeEditorMouseListener(listener: com.intellij.openapi.editor.event.EditorMouseListener) { mouseListeners.remove(listener) }
  override fun addEditorMouseMotionListener(listener: com.intellij.openapi.editor.event.EditorMouseMotionListener, parentDisposable: Disposable) {
    mouseMotionListeners.add(listener)
    Disposer.register(parentDisposable) { mouseMotionListeners.remove(listener) }
  }

  init {
    // Mouse events on the content component go to the editor's mouse listeners, with the inlay under the mouse.
    contentComponent.addMouseListener(object : java.awt.event.MouseAdapter() {
      override fun mouseClicked(e: java.awt.event.MouseEvent) = mouseListeners.forEach { it.mouseClicked(mouseEvent(e)) }
    })
    contentComponent.addMouseMotionListener(object : java.awt.event.MouseMotionAdapter() {
      override fun mouseMoved(e: java.awt.event.MouseEvent) = mouseMotionListeners.forEach { it.mouseMoved(mouseEvent(e)) }
    })
  }

  private fun mouseEvent(e: java.awt.event.MouseEvent) = com.intellij.openapi.editor.event.EditorMouseEvent(
    this, e, com.intellij.openapi.editor.event.EditorMouseEventArea.EDITING_AREA, inlayModel.inlays.firstOrNull { it.bounds?.contains(e.point) == true })

  /**
   * Focus listeners are only collected: nothing in this stub ever notifies them, while the
   * platform's editor does on focus gain and loss.
   */
  fun addFocusListener(listener: com.intellij.openapi.editor.ex.FocusChangeListener) { focusListeners.add(listener) }

  /** The cursors that parts of the editor ask for, by who asks. */
  val customCursors = java.util.concurrent.ConcurrentHashMap<Any, java.awt.Cursor>()
  fun setCustomCursor(requestor: Any, cursor: java.awt.Cursor?) { if (cursor == null) customCursors.remove(requestor) else customCursors[requestor] = cursor }

  override fun offsetToXY(offset: Int): java.awt.Point = offsetToLogicalPosition(offset).let { java.awt.Point(it.column * COLUMN_WIDTH, it.line * LINE_HEIGHT) }

  /** Where a word selection made by mouse starts from: the caret's selection, or its offset. */
  var mouseWordSelectionAnchor: TextRange? = null
    private set

  fun updateMouseWordSelectionStateToCaret() {
    val caret = caretModel.primaryCaret
    mouseWordSelectionAnchor = TextRange(caret.selectionStart, caret.selectionEnd)
  }

  override fun toString() = "EditorImpl(kind=$editorKind, file=${file?.path})"

  // ---- carets and selection
  override val caretModel: CaretModelImpl = CaretModelImpl()

  inner class CaretModelImpl : CaretModel {
    private val carets = CopyOnWriteArrayList(listOf(CaretImpl()))
    private val listeners = CopyOnWriteArrayList<CaretListener>()

    override val allCarets: List<Caret> get() = carets.sortedBy { it.offset }
    override val primaryCaret: Caret get() = carets.last()
    override val currentCaret: Caret get() = primaryCaret

    override fun addCaret(pos: LogicalPosition, makePrimary: Boolean): Caret? {
      val offset = logicalPositionToOffset(pos)
      if (carets.any { it.offset == offset }) return null
      val caret = CaretImpl().apply { caretOffset = offset; selectionStartOffset = offset; selectionEndOffset = offset }
      if (makePrimary) carets.add(caret) else carets.add(0, caret)
      listeners.forEach { it.caretAdded(CaretEvent(caret, pos, pos)) }
      return caret
    }

    override fun removeCaret(caret: Caret): Boolean {
      if (carets.size == 1 || !carets.remove(caret)) return false
      (caret as CaretImpl).valid = false
      listeners.forEach { it.caretRemoved(CaretEvent(caret, caret.logicalPosition, caret.logicalPosition)) }
      return true
    }

    override fun removeSecondaryCarets() = carets.filter { it !== primaryCaret }.forEach { removeCaret(it) }

    override fun addCaretListener(listener: CaretListener) {
      listeners.add(listener)
    }

    override fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
      listeners.add(listener)
      Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    override fun removeCaretListener(listener: CaretListener) {
      listeners.remove(listener)
    }

    internal fun moved(caret: Caret, old: LogicalPosition) {
      val new = caret.logicalPosition
      if (old != new) listeners.forEach { it.caretPositionChanged(CaretEvent(caret, old, new)) }
    }

    /** Carets and selections after the change move with the text; those inside a removed range go to its start. */
    internal fun documentChanged(event: DocumentEvent) {
      fun shift(offset: Int): Int = when {
        offset <= event.offset -> offset
        offset >= event.offset + event.oldLength -> offset + event.newLength - event.oldLength
        else -> event.offset
      }
      for (caret in carets) {
        caret.caretOffset = shift(caret.caretOffset)
        caret.selectionStartOffset = shift(caret.selectionStartOffset)
        caret.selectionEndOffset = shift(caret.selectionEndOffset)
      }
    }
  }

  inner class CaretImpl : UserDataHolderBase(), Caret {
    internal var caretOffset = 0
    internal var selectionStartOffset = 0
    internal var selectionEndOffset = 0
    internal var valid = true

    override val editor: Editor get() = this@EditorImpl
    override val caretModel: CaretModel get() = this@EditorImpl.caretModel
    override val offset: Int get() = caretOffset
    override val logicalPosition: LogicalPosition get() = offsetToLogicalPosition(caretOffset)
    override val selectionStart: Int get() = selectionStartOffset
    override val selectionEnd: Int get() = selectionEndOffset
    override val selectedText: String? get() = if (hasSelection()) document.text.substring(selectionStart, selectionEnd) else null
    override val isValid: Boolean get() = valid && !isDisposed

    override fun moveToOffset(offset: Int) {
      val old = logicalPosition
      caretOffset = offset.coerceIn(0, document.textLength)
      selectionStartOffset = caretOffset
      selectionEndOffset = caretOffset
      this@EditorImpl.caretModel.moved(this, old)
    }

    /**
     * No selection event is fired here, unlike the platform's selection model, which tells its
     * selection listeners.
     */
    override fun setSelection(startOffset: Int, endOffset: Int) {
      selectionStartOffset = minOf(startOffset, endOffset).coerceIn(0, document.textLength)
      selectionEndOffset = maxOf(startOffset, endOffset).coerceIn(0, document.textLength)
    }

    override fun toString() = "Caret(offset=$caretOffset, selection=$selectionStartOffset..$selectionEndOffset)"
  }

  override val selectionModel: SelectionModel = object : SelectionModel {
    override val selectionStart: Int get() = caretModel.primaryCaret.selectionStart
    override val selectionEnd: Int get() = caretModel.primaryCaret.selectionEnd
    override val selectedText: String? get() = caretModel.primaryCaret.selectedText
    override fun hasSelection(): Boolean = caretModel.primaryCaret.hasSelection()
    override fun setSelection(startOffset: Int, endOffset: Int) = caretModel.primaryCaret.setSelection(startOffset, endOffset)
    override fun removeSelection() = caretModel.primaryCaret.removeSelection()
    // honorCamelWordsSettings is ignored and a word is a run of letters, digits and underscores
    // around the caret, while the platform's editor can split at camel humps. Example: caret at 4
    // in "foo_bar baz" selects 0..7; between two non-word characters nothing is selected.
    override fun selectWordAtCaret(honorCamelWordsSettings: Boolean) {
      val text = document.charsSequence
      val isWordChar = { i: Int -> text[i].isLetterOrDigit() || text[i] == '_' }
      var start = caretModel.offset
      var end = start
      while (start > 0 && isWordChar(start - 1)) start--
      while (end < text.length && isWordChar(end)) end++
      if (start < end) setSelection(start, end)
    }
  }

  // ---- scrolling: a viewport of VISIBLE_LINES lines, scrolled by whole pixels
  override val scrollingModel: ScrollingModel = object : ScrollingModel {
    private var y = 0
    private var x = 0
    private val listeners = CopyOnWriteArrayList<VisibleAreaListener>()

    override val visibleArea: Rectangle get() = Rectangle(x, y, VISIBLE_COLUMNS * COLUMN_WIDTH, VISIBLE_LINES * LINE_HEIGHT)
    override val verticalScrollOffset: Int get() = y
    override val horizontalScrollOffset: Int get() = x

    override fun scrollToCaret(scrollType: ScrollType) = scrollTo(caretModel.logicalPosition, scrollType)

    override fun scrollTo(pos: LogicalPosition, scrollType: ScrollType) {
      val lineY = pos.line * LINE_HEIGHT
      val area = visibleArea
      val newY = when (scrollType) {
        ScrollType.CENTER, ScrollType.CENTER_UP, ScrollType.CENTER_DOWN -> lineY - area.height / 2
        else -> if (lineY < area.y) lineY else if (lineY + LINE_HEIGHT > area.y + area.height) lineY + LINE_HEIGHT - area.height else area.y
      }
      scrollVertically(newY)
    }

    // The offset is only kept at or above 0; unlike the platform's editor, the content size sets
    // no upper bound.
    override fun scrollVertically(scrollOffset: Int) = move(x, scrollOffset.coerceAtLeast(0))

    override fun scrollHorizontally(scrollOffset: Int) = move(scrollOffset.coerceAtLeast(0), y)

    private fun move(newX: Int, newY: Int) {
      val old = visibleArea
      x = newX
      y = newY
      val new = visibleArea
      if (old != new) listeners.forEach { it.visibleAreaChanged(VisibleAreaEvent(this@EditorImpl, old, new)) }
    }

    override fun addVisibleAreaListener(listener: VisibleAreaListener) {
      listeners.add(listener)
    }

    override fun addVisibleAreaListener(listener: VisibleAreaListener, disposable: Disposable) {
      listeners.add(listener)
      Disposer.register(disposable) { listeners.remove(listener) }
    }

    override fun removeVisibleAreaListener(listener: VisibleAreaListener) {
      listeners.remove(listener)
    }
  }

  // ---- foldings
  override val foldingModel: FoldingModelImpl = FoldingModelImpl(this)

  // ---- inlays
  override val inlayModel: InlayModelImpl = InlayModelImpl()

  inner class InlayModelImpl : InlayModel {
    internal val inlays = CopyOnWriteArrayList<Inlay<*>>()
    var considerCaretPositionOnDocumentUpdates = true
      private set
    /** How many operations ran in batch mode. */
    var batchOperations = 0
      private set

    private fun <T : EditorCustomElementRenderer> add(offset: Int, placement: Inlay.Placement, renderer: T): Inlay<T> {
      require(offset in 0..document.textLength) { "Inlay offset $offset is out of the text (0..${document.textLength})" }
      val marker = document.createRangeMarker(offset, offset)
      val inlay = object : UserDataHolderBase(), Inlay<T>, com.intellij.openapi.editor.ex.RangeMarkerEx {
        override val editor: Editor get() = this@EditorImpl
        override val offset: Int get() = marker.startOffset
        override val document get() = this@EditorImpl.document
        override val startOffset: Int get() = marker.startOffset
        override val endOffset: Int get() = marker.endOffset
        override val id: Long get() = (marker as com.intellij.openapi.editor.ex.RangeMarkerEx).id
        override var isGreedyToLeft by marker::isGreedyToLeft
        override var isGreedyToRight by marker::isGreedyToRight
        override val renderer: T = renderer
        override val placement = placement
        override val isValid: Boolean get() = marker.isValid && this in inlays
        // Every placement, block inlays included, sits at the offset's point on the fixed grid
        // with the renderer's width and height, whereas the platform's editor lays block inlays
        // out between lines.
        override val bounds: java.awt.Rectangle? get() = if (!isValid) null else offsetToXY(offset).let {
          java.awt.Rectangle(it.x, it.y, renderer.calcWidthInPixels(this), renderer.calcHeightInPixels(this))
        }
        // Does nothing here, where the platform's inlay takes a new size from its renderer and
        // repaints.
        override fun update() {}

        override fun dispose() {
          inlays.remove(this)
          marker.dispose()
        }

        override fun toString() = "Inlay($placement at ${marker.startOffset}: $renderer)"
      }
      inlays.add(inlay)
      return inlay
    }

    // relatesToPrecedingText and priority are ignored by every add method here, so inlays at one
    // offset keep the order they were added in rather than the platform's priority order.
    override fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T) =
      add(offset, Inlay.Placement.INLINE, renderer)

    override fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, renderer: T) =
      add(offset, if (showAbove) Inlay.Placement.ABOVE_LINE else Inlay.Placement.BELOW_LINE, renderer)

    override fun <T : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T) =
      add(offset, Inlay.Placement.AFTER_LINE_END, renderer)

    private fun inRange(start: Int, end: Int, placements: Set<Inlay.Placement>) =
      inlays.filter { it.isValid && it.placement in placements && it.offset in start..end }.sortedBy { it.offset }

    override fun getInlineElementsInRange(startOffset: Int, endOffset: Int) = inRange(startOffset, endOffset, setOf(Inlay.Placement.INLINE))

    override fun getBlockElementsInRange(startOffset: Int, endOffset: Int) =
      inRange(startOffset, endOffset, setOf(Inlay.Placement.ABOVE_LINE, Inlay.Placement.BELOW_LINE))

    override fun getAfterLineEndElementsInRange(startOffset: Int, endOffset: Int) = inRange(startOffset, endOffset, setOf(Inlay.Placement.AFTER_LINE_END))

    override fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, relatesToPrecedingText: Boolean, priority: Int, renderer: T) =
      add(offset, Inlay.Placement.INLINE, renderer)

    override fun <T : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, properties: InlayProperties, renderer: T) =
      add(offset, Inlay.Placement.AFTER_LINE_END, renderer)

    override fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, properties: InlayProperties, renderer: T) =
      add(offset, if (properties.isShownAbove) Inlay.Placement.ABOVE_LINE else Inlay.Placement.BELOW_LINE, renderer)

    override fun getBlockElementsForVisualLine(visualLine: Int, above: Boolean): List<Inlay<*>> =
      inlays.filter { it.isValid && it.placement == (if (above) Inlay.Placement.ABOVE_LINE else Inlay.Placement.BELOW_LINE) && offsetToVisualPosition(it.offset).line == visualLine }

    override fun getInlineElementAt(visualPosition: VisualPosition): Inlay<*>? =
      inlays.firstOrNull { it.isValid && it.placement == Inlay.Placement.INLINE && offsetToVisualPosition(it.offset) == visualPosition }

    override fun setConsiderCaretPositionOnDocumentUpdates(enabled: Boolean) { considerCaretPositionOnDocumentUpdates = enabled }

    // Batch mode only counts the operation here; the platform's inlay model uses it to handle many
    // changes at once.
    override fun execute(batchMode: Boolean, operation: () -> Unit) {
      if (batchMode) batchOperations++
      operation()
    }
  }

  companion object {
    /** While set, a document change leaves the carets where they are (a patch sets them itself). */
    @JvmField
    val DISABLE_CARET_POSITION_KEEPING = Key<Boolean>("editor.disable.caret.position.keeping")

    const val LINE_HEIGHT = 16
    const val COLUMN_WIDTH = 8
    const val VISIBLE_LINES = 40
    const val VISIBLE_COLUMNS = 120
  }
}

/** The editor's gutter: it keeps its text annotations and line number converters, and shows the icons of the editor's markup. */
class EditorGutterComponentImpl(private val editor: EditorImpl) : com.intellij.openapi.editor.ex.EditorGutterComponentEx() {
  private fun iconHighlighters() = editor.markupModel.allHighlighters.filter { it.gutterIconRenderer != null }

  override fun getGutterRenderers(line: Int): List<com.intellij.openapi.editor.markup.GutterIconRenderer> =
    iconHighlighters().filter { editor.document.getLineNumber(it.startOffset) == line }.mapNotNull { it.gutterIconRenderer }

  override fun getCenterPoint(renderer: com.intellij.openapi.editor.markup.GutterIconRenderer): java.awt.Point? {
    val highlighter = iconHighlighters().firstOrNull { it.gutterIconRenderer == renderer } ?: return null
    val line = editor.document.getLineNumber(highlighter.startOffset)
    return java.awt.Point(iconAreaOffset + iconsAreaWidth / 2, line * editor.lineHeight + editor.lineHeight / 2)
  }

  private val annotations = CopyOnWriteArrayList<Pair<com.intellij.openapi.editor.TextAnnotationGutterProvider, com.intellij.openapi.editor.EditorGutterAction>>()

  var primaryLineNumberConverter: com.intellij.openapi.editor.LineNumberConverter? = null
    private set
  var additionalLineNumberConverter: com.intellij.openapi.editor.LineNumberConverter? = null
    private set

  override val textAnnotations: List<com.intellij.openapi.editor.TextAnnotationGutterProvider> get() = annotations.map { it.first }

  override fun registerTextAnnotation(provider: com.intellij.openapi.editor.TextAnnotationGutterProvider, action: com.intellij.openapi.editor.EditorGutterAction) {
    annotations.add(provider to action)
    revalidateMarkup()
  }

  override fun closeTextAnnotations(annotations: Collection<com.intellij.openapi.editor.TextAnnotationGutterProvider>) {
    for (provider in annotations) {
      if (this.annotations.removeIf { it.first == provider }) provider.gutterClosed()
    }
    revalidateMarkup()
  }

  override fun setLineNumberConverter(primaryConverter: com.intellij.openapi.editor.LineNumberConverter?, additionalConverter: com.intellij.openapi.editor.LineNumberConverter?) {
    primaryLineNumberConverter = primaryConverter
    additionalLineNumberConverter = additionalConverter
    revalidateMarkup()
  }

  /** Headless, nothing is laid out: the gutter is only marked as needing it. */
  override fun revalidateMarkup() = revalidate()
}

/**
 * The editor's content component, through which focus owners lead back to their editor; its data
 * context gives the editor, its current caret, file and project.
 */
class EditorComponentImpl(val editor: EditorImpl) : JPanel(), com.intellij.openapi.actionSystem.UiDataProvider {
  override fun uiDataSnapshot(sink: com.intellij.openapi.actionSystem.DataSink) {
    sink[com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR] = editor
    sink[com.intellij.openapi.actionSystem.CommonDataKeys.CARET] = editor.caretModel.currentCaret
    sink[com.intellij.openapi.actionSystem.CommonDataKeys.VIRTUAL_FILE] = editor.virtualFile
    sink[com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT] = editor.project
  }
}

/** An editor's scheme: the colours it sets itself, over the global scheme. */
private class EditorColorsSchemeImpl(delegate: com.intellij.openapi.editor.colors.EditorColorsScheme) :
  com.intellij.openapi.editor.colors.impl.DelegateColorScheme(delegate) {
  private val colors = java.util.concurrent.ConcurrentHashMap<com.intellij.openapi.editor.colors.ColorKey, java.util.Optional<java.awt.Color>>()

  override fun setColor(key: com.intellij.openapi.editor.colors.ColorKey, color: java.awt.Color?) {
    colors[key] = java.util.Optional.ofNullable(color)
  }
}

class SettingsImpl : EditorSettings {
  override var isLineNumbersShown = true
  override var isLineMarkerAreaShown = true
  override var isFoldingOutlineShown = true
  override var isIndentGuidesShown = true
  override var isUseSoftWraps = false
  override var isWhitespacesShown = false
  override var isCaretRowShown = true
  override var isRightMarginShown = true
  override var additionalLinesCount = 5
  override var additionalColumnsCount = 3
  private var tabSize = 4
  var isWheelFontChangeEnabled = true
    private set

  override fun setWheelFontChangeEnabled(enabled: Boolean) { isWheelFontChangeEnabled = enabled }
  override fun resetWheelFontChangeEnabled() { isWheelFontChangeEnabled = true }

  fun setTabSize(size: Int) {
    tabSize = size
  }

  /** The settings by name, as the backend sets them. */
  val state: ObservableStateBase = object : ObservableStateBase() {
    init {
      booleanProperty("isLineNumbersShown", { isLineNumbersShown }, { isLineNumbersShown = it })
      booleanProperty("isFoldingOutlineShown", { isFoldingOutlineShown }, { isFoldingOutlineShown = it })
      booleanProperty("isIndentGuidesShown", { isIndentGuidesShown }, { isIndentGuidesShown = it })
      booleanProperty("isUseSoftWraps", { isUseSoftWraps }, { isUseSoftWraps = it })
      booleanProperty("isWhitespacesShown", { isWhitespacesShown }, { isWhitespacesShown = it })
      booleanProperty("isCaretRowShown", { isCaretRowShown }, { isCaretRowShown = it })
      booleanProperty("isRightMarginShown", { isRightMarginShown }, { isRightMarginShown = it })
      intProperty("additionalLinesCount", { additionalLinesCount }, { additionalLinesCount = it })
      intProperty("additionalColumnsCount", { additionalColumnsCount }, { additionalColumnsCount = it })
      intProperty("tabSize", { tabSize }, { tabSize = it })
    }
  }
}
