// Stand-in for the host's code vision (lenses over code): the providers and their factories, the
// entries a lens shows, the project's code vision host that collects the providers, and each
// editor's lens context, whose extensions give the lens highlighters that the editor shows.
package com.intellij.codeInsight.codeVision

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import java.awt.event.MouseEvent
import javax.swing.Icon

enum class CodeVisionAnchorKind { Top, Right, NearScroll, EmptySpace, Default }

sealed class CodeVisionRelativeOrdering {
  class CodeVisionRelativeOrderingAfter(val id: String) : CodeVisionRelativeOrdering()
  class CodeVisionRelativeOrderingBefore(val id: String) : CodeVisionRelativeOrdering()
  object CodeVisionRelativeOrderingFirst : CodeVisionRelativeOrdering()
  object CodeVisionRelativeOrderingLast : CodeVisionRelativeOrdering()
}

class CodeVisionEntryExtraActionModel(val displayText: String, val actionId: String?)

/** What a lens shows; the mouse event of its click rides in its user data. */
abstract class CodeVisionEntry(
  val providerId: String,
  val icon: Icon?,
  val longPresentation: String,
  val tooltip: String,
  val extraActions: List<CodeVisionEntryExtraActionModel>,
) : UserDataHolderBase()

/**
 * Only Ready exists here; the platform's state also has NotReady.
 */
sealed class CodeVisionState {
  class Ready(val result: List<Pair<TextRange, CodeVisionEntry>>) : CodeVisionState()
}

interface CodeVisionProvider<T> {
  val name: String
  val relativeOrderings: List<CodeVisionRelativeOrdering>
  val defaultAnchor: CodeVisionAnchorKind
  val id: String
  val groupId: String

  fun precomputeOnUiThread(editor: Editor): T
  fun computeCodeVision(editor: Editor, uiData: T): CodeVisionState
  fun handleClick(editor: Editor, textRange: TextRange, entry: CodeVisionEntry)
  fun handleExtraAction(editor: Editor, textRange: TextRange, entry: CodeVisionEntry, actionId: String)
}

interface CodeVisionProviderFactory {
  fun createProviders(project: Project): Sequence<CodeVisionProvider<*>>

  companion object {
    val EP_NAME = ExtensionPointName<CodeVisionProviderFactory>("com.intellij.codeInsight.codeVisionProviderFactory")
  }
}

/** A part of an editor's lens context that gives lens highlighters of its own. */
interface EditorCodeVisionContextExtension {
  val hasAnyPendingLenses: Boolean
  val validResult: Sequence<RangeMarker>
  fun clearLenses()
}

interface CodeVisionContextExtensionProvider {
  fun createCodeVisionContext(project: Project, editorContext: EditorCodeVisionContext): EditorCodeVisionContextExtension

  companion object {
    val EP_NAME = ExtensionPointName<CodeVisionContextExtensionProvider>("com.intellij.codeInsight.codeVisionContextExtensionProvider")
  }
}

/** The lens highlighters of an editor. */
class CodeVisionModel {
  val lenses: MutableList<RangeMarker> = mutableListOf()

  fun addOrUpdateLenses(markers: List<RangeMarker>) = markers.forEach { if (it !in lenses) lenses.add(it) }
  fun removeLenses(markers: List<RangeMarker>) { lenses.removeAll(markers) }
}

/** An editor's lenses: the model and the extensions; resubmitting lays out again the lenses the extensions give. */
class EditorCodeVisionContext(val project: Project, val editor: Editor) {
  val codeVisionModel = CodeVisionModel()
  val extensions: List<EditorCodeVisionContextExtension> =
    CodeVisionContextExtensionProvider.EP_NAME.extensionList.map { it.createCodeVisionContext(project, this) }

  /** The lenses shown, by offset, as of the last resubmission. */
  var shownLenses: List<RangeMarker> = emptyList()
    private set

  fun resubmitThings() {
    shownLenses = extensions.flatMap { it.validResult.toList() }.sortedBy { it.startOffset }
  }
}

private val lensContextKey = Key<EditorCodeVisionContext>("EditorCodeVisionContext")

/** The editor's lens context, made on first request; null for an editor of no project. */
fun Editor.getLensContext(): EditorCodeVisionContext? {
  val project = project ?: return null
  return getUserData(lensContextKey) ?: EditorCodeVisionContext(project, this).also { putUserData(lensContextKey, it) }
}

fun Editor.getLensContextIfCreated(): EditorCodeVisionContext? = getUserData(lensContextKey)

val codeVisionEntryOnHighlighterKey: Key<CodeVisionEntry> = Key("CodeVisionEntryOnHighlighter")
val codeVisionEntryMouseEventKey: Key<MouseEvent> = Key("CodeVisionEntryMouseEvent")

fun RangeMarker.getCodeVisionEntryOrThrow(): CodeVisionEntry = getUserData(codeVisionEntryOnHighlighterKey) ?: error("No code vision entry on $this")

/** Asks the host to compute again the lenses of the providers given (all when empty) in an editor (all when null). */
class LensInvalidateSignal(val editor: Editor?, val providerIds: Collection<String> = emptyList())

/** Whether code vision is on, and the providers the user turned off. */
class CodeVisionSettingsLiveModel {
  val isEnabled = Property(true)
  val disabledCodeVisionProviderIds: MutableSet<String> = mutableSetOf()
}

/** The project's code vision: the providers that the factories give, collected again on request. */
@Service(Service.Level.PROJECT)
class CodeVisionHost(private val project: Project) : Disposable {
  val codeVisionLifetime = Lifetime.Eternal.createNested()
  val invalidateProviderSignal = Signal<LensInvalidateSignal>()
  val lifeSettingModel = CodeVisionSettingsLiveModel()

  var providers: List<CodeVisionProvider<*>> = emptyList()
    private set

  init {
    recollectAndRearrangeProviders()
  }

  fun recollectAndRearrangeProviders() {
    providers = CodeVisionProviderFactory.EP_NAME.extensionList.flatMap { it.createProviders(project).toList() }
  }

  override fun dispose() = codeVisionLifetime.terminate()
}
