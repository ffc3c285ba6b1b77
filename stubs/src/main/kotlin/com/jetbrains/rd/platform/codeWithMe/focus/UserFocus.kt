// Stand-in for the remote-development platform's shared user focus: the handlers of the extension
// point "com.intellij.rd.userFocusHandler" tell which node of their UI part holds the focus (the focus
// owner is the keyboard focus manager's); a focus of the other side is kept as the one to show.
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdFocusNode
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.CoroutineScope
import java.awt.Component
import java.awt.KeyboardFocusManager

interface UserFocusHandler<TNode : RdFocusNode, TComponent : Component> {
  /** An optional part may be missing on one side. */
  fun isOptional(): Boolean

  fun acceptComponent(component: Component): Boolean

  fun getNode(component: TComponent, focusOwner: Component): TNode?

  /** The component that shows the node. */
  fun follow(component: TComponent, focusNode: TNode, activate: Boolean): Component
}

open class UserFocusManager(val project: Project, coroutineScope: CoroutineScope) {
  /** Where this user's focus is, as the handlers tell it. */
  val currentFocus = Property<RdFocusNode?>(null)

  /** The focus of the other side that this side shows. */
  var highlighted: RdFocusNode? = null
    private set

  init {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner") { event ->
      if (!shouldSkipUpdatingFocusProperty()) currentFocus.value = (event.newValue as? Component)?.let(::nodeOf)
    }
  }

  open fun shouldSkipUpdatingFocusProperty(): Boolean = true

  fun highlightFocus(node: RdFocusNode) {
    highlighted = node
  }

  private fun nodeOf(focusOwner: Component): RdFocusNode? = partOf(focusOwner)?.let { (handler, part) -> handler.getNode(part, focusOwner) }

  /** The innermost UI part around the component that a handler accepts. */
  @Suppress("UNCHECKED_CAST")
  private fun partOf(component: Component?): Pair<UserFocusHandler<RdFocusNode, Component>, Component>? {
    var current = component
    while (current != null) {
      val part = current
      handlers.extensionList.firstOrNull { it.acceptComponent(part) }?.let { return it to part }
      current = current.parent
    }
    return null
  }

  companion object {
    private val handlers = ExtensionPointName<UserFocusHandler<RdFocusNode, Component>>("com.intellij.rd.userFocusHandler")

    fun getInstance(project: Project): UserFocusManager = project.service()
  }
}
