// Stand-in for the host platform's dialog components: a combo box, a text field with a browse button, validation messages.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextField

open class ComboBox<E>(model: javax.swing.ComboBoxModel<E>) : javax.swing.JComboBox<E>(model) {
  /** Whether the list pops up as the JDK's own popup (headless, nothing pops up). */
  var isSwingPopup: Boolean = true
    private set

  fun setSwingPopup(isSwingPopup: Boolean) {
    this.isSwingPopup = isSwingPopup
  }
}

/** A text field and the button that would open a file chooser with the given title. */
class TextFieldWithBrowseButton(browseDialogTitle: String?) : JPanel(BorderLayout()) {
  val textField = JTextField()

  var text: String
    get() = textField.text
    set(value) {
      textField.text = value
    }

  init {
    add(textField, BorderLayout.CENTER)
    add(JButton("...").apply { toolTipText = browseDialogTitle }, BorderLayout.EAST)
  }
}

class ValidationInfo(val message: String)

/** A table whose rows are painted in stripes. */
open class StripeTable(model: javax.swing.table.TableModel) : com.intellij.ui.table.JBTable() {
  /**
   * This stub only sets the model and paints no stripes, unlike the platform's StripeTable.
   */
  init {
    setModel(model)
  }
}
