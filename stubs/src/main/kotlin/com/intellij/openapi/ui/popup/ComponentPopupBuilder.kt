// Stand-in for the host platform's builder of popups that show a component: the choices made are
// kept on the popup it creates.
package com.intellij.openapi.ui.popup

import com.intellij.ui.ActiveComponent
import com.intellij.ui.popup.AbstractPopup
import java.awt.Dimension
import javax.swing.JComponent

/**
 * Keeps the popup's settings and passes them to the AbstractPopup that createPopup makes.
 */
class ComponentPopupBuilder internal constructor(private val content: JComponent, private val focusComponent: JComponent?) {
  private var cancelOnClickOutside = true
  private var cancelOnWindowDeactivation = true
  private var movable = false
  private var title: String? = null
  private var minSize: Dimension? = null
  private var cancelCallback: (() -> Boolean)? = null
  private var commandButton: ActiveComponent? = null

  fun setCancelOnClickOutside(value: Boolean) = apply { cancelOnClickOutside = value }
  fun setCancelOnWindowDeactivation(value: Boolean) = apply { cancelOnWindowDeactivation = value }
  fun setMovable(value: Boolean) = apply { movable = value }
  /**
   * Setters that only return the builder ignore their argument here, unlike the platform, where
   * they shape the popup.
   */
  fun setResizable(value: Boolean) = this
  fun setTitle(value: String?) = apply { title = value }
  fun setRequestFocus(value: Boolean) = this
  fun setFocusable(value: Boolean) = this
  fun setDimensionServiceKey(project: com.intellij.openapi.project.Project?, key: String?, useForXYLocation: Boolean) = this
  fun setLocateByContent(value: Boolean) = this
  fun setMinSize(value: Dimension?) = apply { minSize = value }
  fun setMayBeParent(value: Boolean) = this
  fun setCancelCallback(callback: () -> Boolean) = apply { cancelCallback = callback }
  fun setCommandButton(button: ActiveComponent) = apply { commandButton = button }
  fun setCancelKeyEnabled(value: Boolean) = this
  fun setModalContext(value: Boolean) = this
  fun setKeyEventHandler(handler: (java.awt.event.KeyEvent) -> Boolean) = this

  fun createPopup(): AbstractPopup = AbstractPopup(content, focusComponent, title, commandButton?.getComponent(), cancelCallback).also {
    it.setCancelOnClickOutside(cancelOnClickOutside)
    it.setCancelOnWindowDeactivation(cancelOnWindowDeactivation)
    it.setIsMovable(movable)
    minSize?.let { size -> content.minimumSize = size }
  }
}
