// Stand-in for the host platform's popup of a component. Showing records where it is and that it is
// visible; headless, there is no window, on a display the content is shown in a window of its own
// there (its root pane leads back to the popup); cancelling asks the cancel callback first. And the
// sides of a component where a popup may be placed.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.awt.RelativePoint
import java.awt.GraphicsEnvironment
import javax.swing.JComponent
import javax.swing.JWindow

open class AbstractPopup(
  override val content: JComponent,
  /** The component the popup gives the focus to (the component it was made for). */
  val preferredFocusComponent: JComponent?,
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

  /**
   * In this stub this only records the point, even while the popup is shown; the platform's popup
   * moves its window there.
   */
  fun setLocation(point: RelativePoint) {
    location = point
  }

  /** The window showing the content, on a display. */
  private var window: JWindow? = null

  override fun show(point: RelativePoint) {
    location = point
    isVisible = true
    if (GraphicsEnvironment.isHeadless()) return
    window = JWindow().apply {
      focusableWindowState = false
      rootPane.putClientProperty(JBPopup.KEY, this@AbstractPopup)
      contentPane.add(content)
      pack()
      setLocation(point.screenPoint)
      isVisible = true
    }
  }

  private val listeners = java.util.concurrent.CopyOnWriteArrayList<com.intellij.openapi.ui.popup.JBPopupListener>()

  override fun addListener(listener: com.intellij.openapi.ui.popup.JBPopupListener) {
    listeners.add(listener)
  }

  override fun cancel() {
    if (!isVisible || cancelCallback?.invoke() == false) return
    isVisible = false
    window?.dispose()
    window = null
    listeners.forEach { it.onClosed(com.intellij.openapi.ui.popup.LightweightWindowEvent(this)) }
  }

  override fun setUiDataProvider(provider: UiDataProvider) {
    dataProvider = provider
  }

  /** Sizes the content to its preferred width and/or height. */
  fun pack(width: Boolean, height: Boolean) {
    val preferred = content.preferredSize
    content.setSize(if (width) preferred.width else content.width, if (height) preferred.height else content.height)
    window?.setSize(content.width, content.height)
  }

  /** Moves the focus to the component the popup prefers; headless, no component takes focus. */
  fun focusPreferredComponent() {
    preferredFocusComponent?.requestFocusInWindow()
  }
}

object PopupPositionManager {
  enum class Position { RIGHT, LEFT }
}
