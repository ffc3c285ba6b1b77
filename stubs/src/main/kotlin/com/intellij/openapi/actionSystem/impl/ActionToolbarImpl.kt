// Stand-in for the host platform's toolbar and action buttons. Headless, a toolbar is a panel with
// one component per action of its group: the action's own component, or a button; the actions are
// updated for the toolbar's place when it is made and when asked to.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionButtonComponent
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionButtonLook
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class ActionToolbarImpl(val place: String, private val group: ActionGroup, horizontal: Boolean) : ActionToolbar {
  private val panel = JPanel().apply { layout = if (horizontal) FlowLayout(FlowLayout.LEFT, 0, 0) else BoxLayout(this, BoxLayout.Y_AXIS) }

  override val component: JComponent get() = panel

  init {
    synchronized(toolbars) { toolbars.add(this) }
  }

  companion object {
    /**
     * The set holds toolbars weakly, so unreferenced ones drop out. includeInvisible is ignored
     * here and hidden toolbars are updated too; the platform skips them unless it is true.
     */
    private val toolbars: MutableSet<ActionToolbarImpl> = java.util.Collections.newSetFromMap(java.util.WeakHashMap())

    /** Updates the actions of every toolbar made so far. */
    @JvmStatic
    fun updateAllToolbarsImmediately(includeInvisible: Boolean) = synchronized(toolbars) { toolbars.toList() }.forEach { it.updateActionsImmediately() }
  }

  override var targetComponent: JComponent? = null

  /** The actions' presentations, and their components, as of the last update. */
  val presentations: MutableMap<AnAction, Presentation> = LinkedHashMap()
  private val components = HashMap<AnAction, JComponent>()

  init {
    updateActionsImmediately()
  }

  @JvmName("setTargetComponentOf")
  fun setTargetComponent(component: JComponent) {
    targetComponent = component
  }

  /** Updates each action of the group; a visible one gets its component, made once. */
  fun updateActionsImmediately() {
    // Data comes only from the target component's client properties, keyed by data id, and every
    // lookup gives null with no target. The platform asks the component tree instead.
    val dataContext = DataContext { targetComponent?.getClientProperty(it) }
    for (action in group.getChildren(null)) {
      val presentation = presentations.getOrPut(action) { action.templatePresentation.clone() }
      action.update(AnActionEvent(dataContext, presentation, place))
      val component = components.getOrPut(action) {
        ((action as? CustomComponentAction)?.createCustomComponent(presentation, place) ?: ActionButton(action, presentation, place, Dimension(22, 22)))
          .also(panel::add)
      }
      (action as? CustomComponentAction)?.updateCustomComponent(component, presentation)
      component.isVisible = presentation.isVisible
    }
  }
}

/** A button of an action; its look draws it. */
open class ActionButton(val action: AnAction, val presentation: Presentation, val place: String, minimumSize: Dimension) :
  JComponent(), ActionButtonComponent {
  init {
    this.minimumSize = minimumSize
    preferredSize = minimumSize
  }

  open fun getButtonLook(): ActionButtonLook = ActionButtonLook.SYSTEM_LOOK
}
