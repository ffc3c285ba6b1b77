// Stand-in for the protocol platform's action helpers: the providers that map actions to their
// backend ids and back, the id conventions (composite, customized and dynamic ids), the
// conversions between presentations and their models, and the access requirements of actions.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.PresentationModel

/** Makes the actions of backend ids and models, and tells the backend id of an action. */
interface ActionProvider {
  fun getAction(backendActionId: String, actionEvent: AnActionEvent?): AnAction?
  fun getAction(model: ActionRegistrationModel): AnAction?
  fun getId(action: AnAction): String?

  companion object {
    private val EP = ExtensionPointName<ActionProvider>("com.intellij.rd.actionProvider")

    private const val CUSTOMIZED_SUFFIX = "#customized"
    private const val DYNAMIC_PREFIX = "dynamic:"

    /** The action's id: what a provider knows of it, else the id it is registered under. */
    fun getId(action: AnAction): String? = EP.extensionList.firstNotNullOfOrNull { it.getId(action) } ?: ActionManager.getInstance().getId(action)

    fun getId(action: AnAction, session: ClientAppSession?): String? = getId(action)

    fun getAction(model: ActionRegistrationModel): AnAction? = EP.extensionList.firstNotNullOfOrNull { it.getAction(model) }

    /** The id of the group as it was before the user customized it. */
    fun extractNonCustomizedId(id: String): String = id.removeSuffix(CUSTOMIZED_SUFFIX)

    /** Whether the id was made at run time (not declared), e.g. for one gutter mark. */
    fun isDynamicId(id: String): Boolean = id.startsWith(DYNAMIC_PREFIX)
  }
}

/** A provider that gives the ids of actions that delegate to backend actions. */
interface DelegatingIdProvider

private const val COMPOSITE_PREFIX = "composite:"
private const val COMPOSITE_SEPARATOR = "|"

/** One id that stands for the actions of all the ids given. */
fun toCompositeActionId(ids: List<String>): String = ids.joinToString(COMPOSITE_SEPARATOR, prefix = COMPOSITE_PREFIX)

/** The ids a composite id stands for; a plain id stands for itself. */
fun fromCompositeActionId(id: String): List<String> =
  if (id.startsWith(COMPOSITE_PREFIX)) id.removePrefix(COMPOSITE_PREFIX).split(COMPOSITE_SEPARATOR).filter { it.isNotEmpty() } else listOf(id)

/** A one-stroke shortcut of an upper-case letter: it would take the letter from typing. */
fun Shortcut.isUpperLetter(): Boolean =
  this is KeyboardShortcut && secondKeyStroke == null && firstKeyStroke.keyChar.isLetter() && firstKeyStroke.keyChar.isUpperCase()

val PresentationModel.isEnabled: Boolean get() = enabled

/** Puts the model's text, description and state on the presentation. */
fun applyPresentationModel(action: AnAction?, presentation: Presentation, model: PresentationModel) {
  presentation.text = model.text
  presentation.description = model.description
  presentation.isEnabled = model.enabled
  presentation.isVisible = model.visible
}

fun Presentation.toModel(action: AnAction?, session: ClientAppSession?): PresentationModel = PresentationModel(text, description, isEnabled, isVisible)

/** Marks a presentation model whose action the backend shows with a component of its own. */
val IS_CUSTOM_COMPONENT_ACTION: Key<Boolean> = Key.create("IS_CUSTOM_COMPONENT_ACTION")

/** The state a toggle action is asked to take. */
val SET_TOGGLE_ACTION_STATE_KEY: Key<Boolean> = Key.create("SET_TOGGLE_ACTION_STATE_KEY")

/** A level of access of one kind; higher ordinals ask for more. */
interface AccessLevelMarker {
  val ordinal: Int
}

/** The access an action needs: the owner's, or each of the levels listed. */
sealed class AccessRequirements {
  object Owner : AccessRequirements()
  class Listed(val levels: List<AccessLevelMarker>) : AccessRequirements()
}

/** The action of the model: the one a provider makes of it, else the action registered under its id. */
fun fromModel(model: ActionRegistrationModel): AnAction? =
  ActionProvider.getAction(model) ?: (model as? com.jetbrains.rd.ide.model.ActionModelWithId)?.let { ActionManager.getInstance().getAction(it.actionId) }

@JvmName("fromModelOf")
fun ActionRegistrationModel.fromModel(): AnAction? = fromModel(this)

/** The mouse action on a gutter icon that a backend action id stands for. */
enum class GutterActionKind { LEFT_CLICK, MIDDLE_CLICK, RIGHT_CLICK, POPUP_GROUP }

/** The id of the backend action that the gutter mark of the id runs on that mouse action. */
fun makeGutterIconRendererActionId(kind: GutterActionKind, id: Long): String = "GutterIconRenderer:$kind:$id"

/** The renderer of an inlay the backend sends. */
interface RdInlayRenderer : com.intellij.openapi.editor.EditorCustomElementRenderer {
  /** The id of the backend's highlighter of the inlay. */
  val id: Long
}

/** Makes the protocol's form of a frontend data context. */
object RdDataContextManager {
  @JvmStatic
  fun createDataContextModel(dataContext: com.intellij.openapi.actionSystem.DataContext): com.jetbrains.rd.ide.model.DataContextModel =
    com.jetbrains.rd.ide.model.DataContextModel(
      com.intellij.openapi.actionSystem.CommonDataKeys.VIRTUAL_FILE.getData(dataContext)?.path,
      com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR.getData(dataContext)?.caretModel?.offset)
}
