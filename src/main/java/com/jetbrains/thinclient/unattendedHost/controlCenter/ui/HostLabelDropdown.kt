package com.jetbrains.thinclient.unattendedHost.controlCenter.ui

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The control-center label on a toolbar: the host's name and icon (with its description as the
 * tooltip) and, when the label opens a popup, a drop-down arrow. A click runs the action.
 */
class HostLabelDropdown(private val action: AnAction, private val place: String, private val presentation: Presentation) : JPanel(BorderLayout()) {
  val label = JLabel()
  val arrow = JLabel(ARROW)

  init {
    add(label, BorderLayout.CENTER)
    add(arrow, BorderLayout.EAST)
    // One listener serves both labels, so a click on the arrow does the same as a click on the
    // text.
    val click = object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        // The data context comes from this panel when the click happens, and the mouse event
        // itself goes in as the input event.
        action.actionPerformed(AnActionEvent(DataManager.getInstance().getDataContext(this@HostLabelDropdown), presentation, place, inputEvent = e))
      }
    }
    label.addMouseListener(click)
    arrow.addMouseListener(click)
  }

  /** Shows the presentation; the arrow only while the label opens a popup. */
  fun updateShowState(showPopup: Boolean) {
    label.text = presentation.text
    label.icon = presentation.icon
    label.toolTipText = presentation.description
    arrow.isVisible = showPopup
    // When the presentation is hidden the whole panel hides, and the arrow state set above is then
    // not seen.
    isVisible = presentation.isVisible
  }

  private companion object {
    /**
     * Drawn as text, so the arrow takes the label's font and colour.
     */
    const val ARROW = "\u25BE"
  }
}
