// Stand-in for the host platform's action groups, separators, wrappers and toggles, and for the
// hooks that take part in updating actions (interceptors, places, kinds of UI).
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

abstract class ActionGroup : AnAction() {
  /** The group's own children; the update machinery asks the interceptors before it reads them. */
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}
}

/** Where an action goes in a group. */
class Constraints(val anchor: Anchor, val relativeToActionId: String?) {
  /**
   * Only FIRST and LAST exist here; the platform's anchor also has BEFORE and AFTER, which place
   * an action next to the one of relativeToActionId.
   */
  enum class Anchor { FIRST, LAST }

  companion object {
    @JvmField
    val LAST = Constraints(Anchor.LAST, null)
  }
}

open class DefaultActionGroup(vararg actions: AnAction) : ActionGroup() {
  private val children = CopyOnWriteArrayList(actions.toList())

  fun add(action: AnAction) = add(action, Constraints.LAST)

  fun add(action: AnAction, constraints: Constraints) {
    // relativeToActionId is ignored here, and any anchor other than FIRST appends at the end.
    if (constraints.anchor == Constraints.Anchor.FIRST) children.add(0, action) else children.add(action)
  }

  /** Puts the new action where the old one was. */
  fun replace(oldAction: AnAction, newAction: AnAction) {
    children.replaceAll { if (it === oldAction) newAction else it }
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator(val text: String? = null) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {}

  override fun toString() = "-" + (text ?: "")

  companion object {
    @JvmStatic
    fun create(text: String?): Separator = if (text == null) SEPARATOR else Separator(text)

    private val SEPARATOR = Separator()
  }
}

/** The action that stands under an id whose real action is not there. */
class EmptyAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}

/** An action that takes the place of another one registered under the same id. */
interface OverridingAction

open class AnActionWrapper(val delegate: AnAction) : AnAction() {
  init {
    templatePresentation.copyFrom(delegate.templatePresentation)
  }

  override fun getActionUpdateThread() = delegate.getActionUpdateThread()
  override fun update(e: AnActionEvent) = delegate.update(e)
  override fun actionPerformed(e: AnActionEvent) = delegate.actionPerformed(e)
  override fun isDumbAware() = delegate.isDumbAware()
}

open class ActionGroupWrapper(val delegate: ActionGroup) : ActionGroup() {
  init {
    templatePresentation.copyFrom(delegate.templatePresentation)
  }

  override fun getActionUpdateThread() = delegate.getActionUpdateThread()
  override fun update(e: AnActionEvent) = delegate.update(e)
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = delegate.getChildren(e)
  override fun isDumbAware() = delegate.isDumbAware()
}

/** An action that is on or off; the state is kept on its presentation. */
interface Toggleable {
  companion object {
    private val SELECTED = Key.create<Boolean>("selected")

    @JvmStatic
    fun setSelected(presentation: Presentation, selected: Boolean) = presentation.putClientProperty(SELECTED, selected)

    @JvmStatic
    fun isSelected(presentation: Presentation): Boolean = presentation.getClientProperty(SELECTED) == true
  }
}

abstract class ToggleAction(text: String? = null) : AnAction(text) {
  constructor(text: String?, description: String?, icon: javax.swing.Icon?) : this(text) {
    templatePresentation.description = description
    templatePresentation.icon = icon
  }

  abstract fun isSelected(e: AnActionEvent): Boolean
  abstract fun setSelected(e: AnActionEvent, state: Boolean)

  override fun update(e: AnActionEvent) = Toggleable.setSelected(e.presentation, isSelected(e))

  override fun actionPerformed(e: AnActionEvent) {
    val state = !isSelected(e)
    setSelected(e, state)
    Toggleable.setSelected(e.presentation, state)
  }
}

/** The kind of UI an action is shown in. */
sealed class ActionUiKind {
  class Toolbar(val isHorizontal: Boolean) : ActionUiKind()
  class Popup(val isMainMenu: Boolean, val isSearchPopup: Boolean) : ActionUiKind()
  private object None : ActionUiKind()

  companion object {
    @JvmField
    val NONE: ActionUiKind = None
    @JvmField
    val TOOLBAR: ActionUiKind = Toolbar(true)
    @JvmField
    val POPUP: ActionUiKind = Popup(false, false)
    @JvmField
    val MAIN_MENU: ActionUiKind = Popup(true, false)
  }
}

object ActionPlaces {
  const val UNKNOWN = "unknown"
  const val KEYBOARD_SHORTCUT = "keyboard shortcut"
  const val MAIN_MENU = "MainMenu"
  const val EDITOR_POPUP = "EditorPopup"
  const val POPUP = "popup"

  @JvmStatic
  fun isPopupPlace(place: String): Boolean = place.endsWith("popup", ignoreCase = true) || place == MAIN_MENU

  /** The place of a popup shown from the given place. */
  @JvmStatic
  fun getPopupPlace(place: String): String = "$place popup"
}

/** What an interceptor did with an update: performed it, or left the action as it was. */
class AnActionResult private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField
    val PERFORMED = AnActionResult("PERFORMED")
    @JvmField
    val IGNORED = AnActionResult("IGNORED")
  }
}

/**
 * Takes part in updating actions: each registered interceptor may answer instead of the action or
 * the group ("original" runs the next interceptor, then the action itself).
 */
interface ActionUpdaterInterceptor {
  suspend fun updateAction(action: AnAction, event: AnActionEvent, original: suspend () -> AnActionResult?): AnActionResult? = original()

  suspend fun getGroupChildren(group: ActionGroup, event: AnActionEvent, original: suspend () -> List<AnAction>): List<AnAction> = original()

  suspend fun expandActionGroup(group: ActionGroup, context: DataContext, place: String, uiKind: ActionUiKind,
                                presentationFactory: PresentationFactory, updateSession: SuspendingUpdateSession,
                                original: suspend () -> List<AnAction>): List<AnAction> = original()

  suspend fun <R> runUpdateSessionForInputEvent(actions: List<AnAction>, context: DataContext, place: String,
                                                updateSession: SuspendingUpdateSession,
                                                original: suspend (List<AnAction>) -> R): R = original(actions)

  /** Whether the children of a plain group may change between updates. */
  fun treatDefaultActionGroupAsDynamic(): Boolean = false

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ActionUpdaterInterceptor>("com.intellij.actionUpdaterInterceptor")
  }
}
