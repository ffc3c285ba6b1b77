// Stand-in for the host platform's popup of a component. Headless, there is no window: showing
// records where it is and that it is visible; cancelling asks the cancel callback first. And the
// sides of a component where a popup may be placed.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.awt.RelativePoint
import javax.swing.JComponent

open class AbstractPopup(
  override val content: JComponent,
  private val preferredFocusComponent: JComponent?,
  val title: String?,
  /** The component in the title bar, beside the title. */
  val commandButton: JComponent?,
  private val cancelCallback: (() -> Boolean)?,
) : JBPopup {
  var isVisible: Boolean = false
    private set
  var location: RelativePoint? = null
    private set
  var isCancelOnClickOutside: Boolean = true
    private set
  var isCancelOnWindowDeactivation: Boolean = true
    private set
  var isMovable: Boolean = false
    private set
  var dataProvider: UiDataProvider? = null
    private set

  fun setCancelOnClickOutside(value: Boolean) {
    isCancelOnClickOutside = value
  }

  fun setCancelOnWindowDeactivation(value: Boolean) {
    isCancelOnWindowDeactivation = value
  }

  fun setIsMovable(value: Boolean) {
    isMovable = value
  }

  fun setLocation(point: RelativePoint) {
    location = point
  }

  override fun show(point: RelativePoint) {
    location = point
    isVisible = true
  }

  private val listeners = java.util.concurrent.CopyOnWriteArrayList<com.intellij.openapi.ui.popup.JBPopupListener>()

  override fun addListener(listener: com.intellij.openapi.ui.popup.JBPopupListener) {
    listeners.add(listener)
  }

  override fun cancel() {
    if (!isVisible || cancelCallback?.invoke() == false) return
    isVisible = false
    listeners.forEach { it.onClosed(com.intellij.openapi.ui.popup.LightweightWindowEvent(this)) }
  }

  override fun setUiDataProvider(provider: UiDataProvider) {
    dataProvider = provider
  }

  /** Sizes the content to its preferred width and/or height. */
  fun pack(width: Boolean, height: Boolean) {
    val preferred = content.preferredSize
    content.setSize(if (width) preferred.width else content.width, if (height) preferred.height else content.height)
  }

  /** Moves the focus to the component the popup prefers; headless, no component takes focus. */
  fun focusPreferredComponent() {
    preferredFocusComponent?.requestFocusInWindow()
  }
}

object PopupPositionManager {
  enum class Position { RIGHT, LEFT }
}
