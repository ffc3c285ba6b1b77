// Stand-in for the protocol platform's editor synchronization: a synchronizer binds a frontend
// editor to its text control model. Caret moves made on the frontend go to the patch engine with
// the editor's version before and after them; caret states, scrolling and focus requests from the
// backend are applied to the editor. The visible range, visibility and focus are kept in the model.
package com.jetbrains.rd.ide.editor

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.initialDocVersion
import com.jetbrains.rd.ide.document.toDebugString as documentDebugString
import com.jetbrains.rd.ide.model.DocOffsetAndVirtualModel
import com.jetbrains.rd.ide.model.RdAbstractEditorVersion
import com.jetbrains.rd.ide.model.RdCaret
import com.jetbrains.rd.ide.model.RdCaretId
import com.jetbrains.rd.ide.model.RdCaretModelChange
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdCaretStateSnapshotBase
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.PermanentHeaderComponentTextControlExtension
import com.jetbrains.rd.ide.model.CrumbSession
import com.jetbrains.rd.ide.model.CrumbsTextControlExtension
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.ide.model.RdOpenFileDescriptor
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdSelection
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.util.lifetime.Lifetime

interface EditorSynchronizer : VisibleAreaListener {
  val textControlLifetime: Lifetime
  val textControlId: TextControlId
  val editorModel: TextControlModel
  val session: ClientAppSession
  val version: RdEditorVersion
  val editor: Editor

  fun isReceivingChange(): Boolean
  fun resetVersion(v: RdAbstractEditorVersion)
  fun setVisible(value: Boolean)
  fun setFocused(value: Boolean)
  fun setSelected(value: Boolean)
  fun receiveSelection(change: RdCaretModelChange)
  fun receiveScrollingRequest(request: ScrollingInfo)
  fun receiveFocusRequestFromModel(descriptor: RdOpenFileDescriptor)
  fun openEditor(focus: Boolean, offset: RdOpenFileDescriptor)
}

fun getInitialEditorVersion(): RdEditorVersion = RdEditorVersion(0, initialDocVersion, 0)

/** Keeps an editor's version; each caret state moves it on. */
class EditorVersionHolder(initial: RdEditorVersion) {
  @Volatile
  var version: RdEditorVersion = initial
    private set

  fun reset(version: RdEditorVersion) {
    this.version = version
  }

  fun incrementVersion(state: RdCaretState): RdEditorVersion =
    RdEditorVersion(version.caretModelVersion + 1, state.documentVersion, state.carets.hashCode()).also { version = it }
}

/** Remembers, across one rebase, how the primary caret leaned before the first rollback. */
class CaretRestoreHelper {
  var lastCaretBeforeRollbackLeansForward: Boolean? = null

  companion object {
    private val instance = CaretRestoreHelper()

    fun getInstance(): CaretRestoreHelper = instance
  }
}

fun TextControlId.toDebugString(): String = "TextControl(${documentId.documentDebugString()}, tab=$tabIndex, $kind)"

private val caretIdKey = Key<RdCaretId>("rd.caretId")

fun Caret.setId(id: RdCaretId) = putUserData(caretIdKey, id)

fun CaretModel.getCaretById(id: RdCaretId): Caret? = allCarets.firstOrNull { it.getUserData(caretIdKey) == id }

/** The carets of the editor as of the document version; a caret without an id gets the next free one. */
fun CaretModel.createModelCaretState(documentVersion: RdDocumentVersion): RdCaretState {
  for (caret in allCarets) {
    if (caret.getUserData(caretIdKey) == null) {
      val next = (allCarets.mapNotNull { it.getUserData(caretIdKey)?.id }.maxOrNull() ?: 0L) + 1
      caret.setId(RdCaretId(true, next))
    }
  }
  fun position(offset: Int) = DocOffsetAndVirtualModel(offset, 0, false)
  val carets = allCarets.map { RdCaret(it.getUserData(caretIdKey)!!, position(it.offset), RdSelection(position(it.selectionStart), position(it.selectionEnd))) }
  return RdCaretState(primaryCaret.getUserData(caretIdKey)!!, carets, documentVersion)
}

/** The caret state after the change. */
val RdSelectionChangeBase.actualState: RdCaretState
  get() = when (this) {
    is RdCaretStateChange -> newState
    is RdCaretStateSnapshotBase -> state
    else -> error("No caret state in $this")
  }

/** The change that undoes this one; a snapshot undoes to itself. */
fun RdSelectionChangeBase.reverse(): RdSelectionChangeBase = if (this is RdCaretStateChange) RdCaretStateChange(newState, oldState, editorId) else this

/** The change that undoes this one. */
fun RdDocumentChange.reverse(): RdDocumentChange = RdDocumentChange(
  offset, moveOffset, oldText, newText, modificationKind, oldDocumentLength - oldText.length + newText.length, text, isWholeTextReplaced,
  documentId, oldVersion, newVersion, uniqueId)

/** The offsets of the lines the editor shows. */
fun Editor.calculateVisibleRange(): RdTextRange {
  val area = scrollingModel.visibleArea
  val firstLine = (area.y / lineHeight).coerceAtMost(document.lineCount - 1)
  val lastLine = ((area.y + area.height) / lineHeight).coerceAtMost(document.lineCount - 1)
  return RdTextRange(document.getLineStartOffset(firstLine), document.getLineEndOffset(lastLine))
}

fun RdFileEditorCompositeId.toDebugString(): String = "Composite(file=$fileId, index=$index)"

fun RdFileEditorId.toDebugString(): String = "FileEditor(${compositeId.toDebugString()}, index=$index)"

fun TextControlModel.getAreCrumbsAvailable(): OptProperty<Boolean>? =
  extensions.filterIsInstance<CrumbsTextControlExtension>().firstOrNull()?.areCrumbsAvailable

fun TextControlModel.getCrumbsSession(): Property<CrumbSession?>? = extensions.filterIsInstance<CrumbsTextControlExtension>().firstOrNull()?.crumbsSession

fun TextControlModel.getHeaderComponentExtensionSafe(): PermanentHeaderComponentTextControlExtension? =
  extensions.filterIsInstance<PermanentHeaderComponentTextControlExtension>().firstOrNull()

/** Applies what the backend asks of the editor; what the frontend does is reported by subclasses. */
abstract class EditorSynchronizerBase(
  final override val textControlLifetime: Lifetime,
  final override val session: ClientAppSession,
  final override val editor: Editor,
  final override val textControlId: TextControlId,
  final override val editorModel: TextControlModel,
) : EditorSynchronizer {
  protected val versionHolder = EditorVersionHolder(getInitialEditorVersion())
  protected var receiving = false

  override val version: RdEditorVersion get() = versionHolder.version

  override fun isReceivingChange(): Boolean = receiving

  override fun resetVersion(v: RdAbstractEditorVersion) = versionHolder.reset(v as RdEditorVersion)

  override fun setVisible(value: Boolean) = editorModel.isVisible.set(value)

  override fun setFocused(value: Boolean) = editorModel.isFocused.set(value)

  override fun setSelected(value: Boolean) = editorModel.isVisible.set(value)

  override fun receiveSelection(change: RdCaretModelChange) {
    val state = change.actualState
    receiving = true
    try {
      applyCaretState(state)
    }
    finally {
      receiving = false
    }
    versionHolder.incrementVersion(state)
  }

  private fun applyCaretState(state: RdCaretState) {
    val caretModel = editor.caretModel
    for (rdCaret in state.carets) {
      val caret = caretModel.getCaretById(rdCaret.id)
                  ?: caretModel.addCaret(editor.offsetToLogicalPosition(rdCaret.offset.offset), rdCaret.id == state.primaryCaretId)?.also { it.setId(rdCaret.id) }
                  ?: continue
      caret.moveToOffset(rdCaret.offset.offset)
      caret.setSelection(rdCaret.selection.start.offset, rdCaret.selection.end.offset)
    }
    val ids = state.carets.map { it.id }.toSet()
    caretModel.allCarets.filter { caret -> caretModel.caretCount > 1 && ids.none { caretModel.getCaretById(it) === caret } }.forEach { caretModel.removeCaret(it) }
  }

  override fun receiveScrollingRequest(request: ScrollingInfo) =
    editor.scrollingModel.scrollTo(editor.offsetToLogicalPosition(request.offset), ScrollType.CENTER)

  override fun receiveFocusRequestFromModel(descriptor: RdOpenFileDescriptor) = openEditor(true, descriptor)

  override fun openEditor(focus: Boolean, offset: RdOpenFileDescriptor) {
    receiving = true
    try {
      editor.caretModel.moveToOffset(offset.offset)
    }
    finally {
      receiving = false
    }
    editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
    if (focus) setFocused(true)
  }

  override fun visibleAreaChanged(e: VisibleAreaEvent) = editorModel.visibleRange.set(editor.calculateVisibleRange())
}

/** A synchronizer of an editor whose caret changes travel in patches; [init] starts it. */
open class PatchEngineEditorSynchronizer(
  textControlLifetime: Lifetime,
  session: ClientAppSession,
  editor: Editor,
  editorId: TextControlId,
  editorModel: TextControlModel,
  private val documentSynchronizer: DocumentSynchronizer,
  private val engine: PatchEngine,
) : EditorSynchronizerBase(textControlLifetime, session, editor, editorId, editorModel) {
  private var lastState: RdCaretState? = null

  open fun init() {
    val disposable = Disposer.newDisposable("EditorSynchronizer($textControlId)")
    textControlLifetime.onTermination { Disposer.dispose(disposable) }
    lastState = currentState()
    editor.caretModel.addCaretListener(object : CaretListener {
      override fun caretPositionChanged(event: CaretEvent) {
        if (!receiving) recordLocalCaretChange()
      }
    }, disposable)
    editor.scrollingModel.addVisibleAreaListener(this, disposable)
  }

  private fun currentState(): RdCaretState = editor.caretModel.createModelCaretState(documentSynchronizer.version as RdDocumentVersion)

  private fun recordLocalCaretChange() {
    val newState = currentState()
    val oldState = lastState ?: newState
    val oldVersion = version
    val newVersion = versionHolder.incrementVersion(newState)
    lastState = newState
    engine.recordChange(RdCaretStateChange(oldState, newState, textControlId),
                        RdPatchEditorVersion(oldVersion, textControlId), RdPatchEditorVersion(newVersion, textControlId))
  }

  override fun receiveSelection(change: RdCaretModelChange) {
    super.receiveSelection(change)
    lastState = change.actualState
  }

  /** A caret change seen without touching the editor: only the version moves on. */
  fun softUpdate(item: RdSelectionChangeBase, redo: Boolean) {
    versionHolder.incrementVersion(item.actualState)
  }
}

/** A synchronizer that applies what it receives but reports nothing. */
class FakeEditorSynchronizer(
  textControlLifetime: Lifetime,
  textControlId: TextControlId,
  textControl: TextControlModel,
  editor: Editor,
  session: ClientAppSession,
) : EditorSynchronizerBase(textControlLifetime, session, editor, textControlId, textControl)
