// Stand-in for the host platform's action registrar, the extended action manager, actions with
// their own component, and the helpers that perform actions.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionWrapper
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.OverridingAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.Key
import javax.swing.JComponent

interface ActionRuntimeRegistrar {
  fun registerAction(actionId: String, action: AnAction)
  fun unregisterAction(actionId: String)
  fun unregisterActionByIdPrefix(idPrefix: String)
  fun replaceAction(actionId: String, newAction: AnAction)
  fun getActionOrStub(actionId: String): AnAction?
  fun getUnstubbedAction(actionId: String): AnAction?
  fun addToGroup(group: AnAction, action: AnAction, constraints: Constraints)
  fun getBaseAction(overridingAction: OverridingAction): AnAction?
  fun getId(action: AnAction): String?
}

abstract class ActionManagerEx : ActionManager() {
  /** The registrar that changes this manager's actions at run time. */
  abstract fun asActionRuntimeRegistrar(): ActionRuntimeRegistrar

  companion object {
    @JvmStatic
    fun getInstanceEx(): ActionManagerEx = getInstance() as ActionManagerEx
  }
}

interface CustomComponentAction {
  fun createCustomComponent(presentation: Presentation, place: String): JComponent

  fun updateCustomComponent(component: JComponent, presentation: Presentation) {}
}

object ActionUtil {
  /** The registered group of the id, or null when none is or the action is no group. */
  @JvmStatic
  fun getActionGroup(id: String): com.intellij.openapi.actionSystem.ActionGroup? =
    com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(id) as? com.intellij.openapi.actionSystem.ActionGroup

  /** Small actions shown inside the item of the action they belong to. */
  @JvmField
  val INLINE_ACTIONS: Key<List<AnAction>> = Key.create("INLINE_ACTIONS")

  /** The permissions that the user lacks for the action; set, the action must not run. */
  @JvmField
  val UNSATISFIED_PERMISSIONS: Key<List<String>> = Key.create("UNSATISFIED_PERMISSIONS")

  /** Makes the component that shows the action in a toolbar. */
  @JvmField
  val COMPONENT_PROVIDER: Key<CustomComponentAction> = Key.create("COMPONENT_PROVIDER")

  @JvmStatic
  fun performAction(action: AnAction, event: AnActionEvent) {
    // Listeners hear only beforeActionPerformed here; the platform also tells them after the
    // action has run.
    com.intellij.openapi.application.ApplicationManager.getApplication().messageBus.syncPublisher(AnActionListener.TOPIC).beforeActionPerformed(action, event)
    action.actionPerformed(event)
  }

  /** A wrapper of the action of its own, so that the wrapper's shortcuts do not change the action's. */
  @JvmStatic
  fun wrap(action: AnAction): AnAction = AnActionWrapper(action)

  private const val COMPONENT_ACTIONS = "AnAction.componentActions"

  /** The actions whose shortcuts are registered on the component, in order of registration. */
  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun getActions(component: javax.swing.JComponent): List<AnAction> =
    (component.getClientProperty(COMPONENT_ACTIONS) as List<AnAction>?).orEmpty()

  internal fun registerOn(component: javax.swing.JComponent, action: AnAction) {
    component.putClientProperty(COMPONENT_ACTIONS, getActions(component) + action)
  }

  internal fun unregisterFrom(component: javax.swing.JComponent, action: AnAction) {
    component.putClientProperty(COMPONENT_ACTIONS, getActions(component) - action)
  }

  /** The action at the end of a chain of wrappers. */
  @JvmStatic
  fun getDelegateChainRootAction(action: AnAction): AnAction = if (action is AnActionWrapper) getDelegateChainRootAction(action.delegate) else action
}

/** An action that a toolbar shows as a label (with its text). */
abstract class ToolbarLabelAction : com.intellij.openapi.actionSystem.AnAction() {
  open fun displayTextInToolbar(): Boolean = true

  override fun actionPerformed(e: com.intellij.openapi.actionSystem.AnActionEvent) {}
}
