// Stand-in for the protocol models of text controls (the editors open on a shared document): their
// ids, the shared text control model, editor versions, and the caret, selection, scrolling and
// focus items that patches carry.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.highlighterRegistration.TextAttributesModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** Where a text control is shown. */
enum class TextControlLocation { EditorTab, Console, Preview, Diff, Unknown }

/** A text control: the [tabIndex]-th editor of [kind] on the document, opened by the client [clientId]. */
open class TextControlId(
  val documentId: RdDocumentId,
  val tabIndex: Int,
  val kind: TextControlLocation,
  val clientId: String,
  val projectId: RdProjectId?,
) : RdPatchItemId {
  override fun equals(other: Any?) = other is TextControlId && other.javaClass == javaClass && other.documentId == documentId &&
                                     other.tabIndex == tabIndex && other.kind == kind && other.clientId == clientId && other.projectId == projectId

  override fun hashCode() = ((documentId.hashCode() * 31 + tabIndex) * 31 + kind.hashCode()) * 31 + clientId.hashCode()

  override fun toString() = "TextControlId($documentId, tab=$tabIndex, $kind, client=$clientId)"
}

/** A text control id that also names the editor's id in the host's editor kernel. */
class KernelAwareTextControlId(
  val kernelEditorId: String,
  documentId: RdDocumentId,
  tabIndex: Int,
  kind: TextControlLocation,
  clientId: String,
  projectId: RdProjectId?,
) : TextControlId(documentId, tabIndex, kind, clientId, projectId)

abstract class TextControlExtension

class MarkupTextControlExtension : TextControlExtension()

/** Whether the backend moves between the fields of a live template in this text control. */
class HasTemplateTraversalPolicyExtension(val hasTemplateTraversalPolicy: Boolean) : TextControlExtension()

/** Breadcrumbs of the text control: whether the backend has any, and the crumbs at the offset the frontend asks for. */
class CrumbsTextControlExtension : TextControlExtension() {
  val areCrumbsAvailable = OptProperty<Boolean>()
  val crumbsSession = Property<CrumbSession?>(null)
}

/** The frontend asks for the crumbs at [offset]; the backend sets [crumbs]. */
data class CrumbSession(val offset: Int, val id: Int) {
  val crumbs = OptProperty<List<CrumbModel>>()
}

data class CrumbActionEvent(val id: Int, val command: String?, val timestamp: Long, val modifiers: Int)

class CrumbActionModel(val name: String) {
  val actionExecute = com.jetbrains.rd.framework.impl.RdCall<CrumbActionEvent, Unit>()
}

class CrumbModel(val text: String, val tooltip: String?, val icon: IconModel?, val textRange: RdTextRange?, val actions: List<CrumbActionModel>) {
  /** The frontend asks to go to the crumb's place, selecting it when true. */
  val navigate = com.jetbrains.rd.framework.impl.RdCall<Boolean, Unit>()
}

/** A header the backend shows above the editor, or null for none. */
class PermanentHeaderComponentTextControlExtension : TextControlExtension() {
  val permanentHeaderComponent = Property<BeControl?>(null)
}

/** Editor settings the backend sets by name; values are encoded as strings. */
class EditorSettingsModel {
  val properties = ViewableMap<String, String>()
}

/** A value of the editor's state that is no plain string. */
abstract class EditorStatePropertyValueModel
data class CharSequencePropertyValueModel(val value: String) : EditorStatePropertyValueModel()
data class ColorPropertyValueModel(val value: RdColor) : EditorStatePropertyValueModel()
data class TextAttributesPropertyValueModel(val value: TextAttributesModel) : EditorStatePropertyValueModel()
data class BorderPropertyValueModel(val value: BeBorder) : EditorStatePropertyValueModel()

/** A border: empty insets, painted in the color when there is one. */
data class BeBorder(val top: Int, val left: Int, val bottom: Int, val right: Int, val color: RdColor?)

data class RdCaretId(val isFrontend: Boolean, val id: Long)

data class DocOffsetAndVirtualModel(val offset: Int, val virtualDelta: Int, val logicalLeansForward: Boolean)

data class RdSelection(val start: DocOffsetAndVirtualModel, val end: DocOffsetAndVirtualModel)

data class RdCaret(val id: RdCaretId, val offset: DocOffsetAndVirtualModel, val selection: RdSelection)

/** The carets of an editor as of a document version. */
data class RdCaretState(val primaryCaretId: RdCaretId, val carets: List<RdCaret>, val documentVersion: RdDocumentVersion)

data class TextControlInitialState(val caretStates: RdCaretState)

abstract class TextControlModel(
  val focusOnCreation: Boolean?,
  val creationSide: CreationSide,
  val extensions: Array<TextControlExtension>,
  val initialState: TextControlInitialState?,
) {
  val isReadonly = OptProperty<Boolean>()
  /** The backend binds the editor on the frontend later, on request. */
  var deferFrontendBound: Boolean = false
  val visibleRange = Property<RdTextRange?>(null)
  val spaceWidth = Property(0)
  val doNotSyncState = Property(false)
  val isVisible = Property(false)
  val isFocused = Property(false)
  val editorSettings = EditorSettingsModel()
  val editorStateProperties = ViewableMap<String, String>()
  val specificEditorStateProperties = ViewableMap<String, EditorStatePropertyValueModel>()

  /** The text control's markup model; a markup model is bound while it is here. */
  val markup = OptProperty<RdMarkupModelBase>().apply {
    view(com.jetbrains.rd.util.lifetime.Lifetime.Eternal) { lifetime, markup -> (markup as? RdMarkupModel)?.daemon?.bindWhile(lifetime) }
  }

  private val modelExtensions = ConcurrentHashMap<KClass<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T = modelExtensions.computeIfAbsent(clazz) { create() } as T
}

/** A text control whose carets and selection travel in patches. */
class PatchEngineTextControlModel(
  focusOnCreation: Boolean?,
  creationSide: CreationSide,
  extensions: Array<TextControlExtension>,
  initialState: TextControlInitialState?,
) : TextControlModel(focusOnCreation, creationSide, extensions, initialState)

abstract class RdAbstractEditorVersion

/** An editor's version: a count of its caret changes, the document version they were made at, and a hash of the carets. */
data class RdEditorVersion(val caretModelVersion: Int, val documentVersion: RdDocumentVersion, val hash: Int) : RdAbstractEditorVersion()

data class RdPatchEditorVersion(val version: RdEditorVersion, override val id: TextControlId) : RdPatchItemVersion

abstract class RdEditorChange : RdPatchItem {
  abstract val editorId: TextControlId
}

abstract class RdSelectionChangeBase : RdEditorChange()

abstract class RdCaretModelChange : RdSelectionChangeBase()

data class RdCaretStateChange(val oldState: RdCaretState, val newState: RdCaretState, override val editorId: TextControlId) : RdCaretModelChange()

abstract class RdCaretStateSnapshotBase : RdCaretModelChange() {
  abstract val state: RdCaretState
}

/** The carets after a change; [documentChangeWrapping] when it comes with a document change. */
data class RdCaretStateSnapshot(val documentChangeWrapping: Boolean, override val state: RdCaretState, override val editorId: TextControlId) :
  RdCaretStateSnapshotBase()

data class RdInitialCaretStateSnapshot(override val state: RdCaretState, override val editorId: TextControlId) : RdCaretStateSnapshotBase()

/** The backend asks the editor of [controlId] to take its caret as the anchor of word selection by mouse. */
data class RdUpdateMouseSelectionStateStep(val controlId: ComponentId) : RdPatchItem

/** Where to scroll an editor to. */
data class ScrollingInfo(val offset: Int)

data class RdScrollingRequest(val info: ScrollingInfo, override val editorId: TextControlId) : RdEditorChange()

/** Where to put the caret of an editor that is opened or focused. */
data class RdOpenFileDescriptor(val offset: Int)

data class RdRequestFocusRequest(val descriptor: RdOpenFileDescriptor, override val editorId: TextControlId) : RdEditorChange()
