// Stand-in for the host platform's list cell renderer (a label), splitter, colour chooser and editor
// notification panel.
package com.intellij.ui

import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import java.awt.Color
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JSplitPane
import javax.swing.ListCellRenderer

/** A list cell shown as a label that the renderer customizes for each value. */
abstract class SimpleListCellRenderer<T> : JBLabel(""), ListCellRenderer<T> {
  abstract fun customize(list: JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean)

  override fun getListCellRendererComponent(list: JList<out T>, value: T, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    // Only the text is reset here; the platform renderer also clears the icon, so an icon set for
    // one cell would stay for the next.
    text = ""
    isOpaque = isSelected
    background = if (isSelected) list.selectionBackground else list.background
    foreground = if (isSelected) list.selectionForeground else list.foreground
    customize(list, value, index, isSelected, cellHasFocus)
    return this
  }

  fun interface Customizer<T> {
    fun customize(label: JBLabel, value: T, index: Int)
  }

  companion object {
    @JvmStatic
    fun <T> create(customizer: Customizer<T>): SimpleListCellRenderer<T> = object : SimpleListCellRenderer<T>() {
      override fun customize(list: JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean) =
        customizer.customize(this, value, index)
    }
  }
}

/** Two components side by side (or one above the other when vertical). */
open class OnePixelSplitter(vertical: Boolean) : JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
  var firstComponent: JComponent?
    get() = getLeftComponent() as JComponent?
    set(value) {
      setLeftComponent(value)
    }

  var secondComponent: JComponent?
    get() = getRightComponent() as JComponent?
    set(value) {
      setRightComponent(value)
    }
}

fun interface ColorListener {
  fun colorChanged(color: Color?, source: Any?)
}

/** Headless, no colour chooser can open: the listener is not called and the colour stays. */
class ColorChooserService private constructor() {
  fun showPopup(project: Project?, currentColor: Color?, listener: ColorListener, pipetteProvider: Any?, showAlpha: Boolean) {
    println("[Choose Color] $currentColor")
  }

  companion object {
    @JvmStatic
    val instance: ColorChooserService = ColorChooserService()
  }
}

/** A bar of a status above an editor that tells the user something; not painted, it is a label of its text. */
class EditorNotificationPanel(
  editor: com.intellij.openapi.editor.Editor?,
  background: Color?,
  backgroundKey: com.intellij.openapi.editor.colors.ColorKey?,
  status: Status,
) : javax.swing.JLabel() {
  enum class Status { Warning }
}
