// Stand-in for the host platform's toolbar combo box: a component of a toolbar that shows an
// action's presentation.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JComponent

abstract class AbstractToolbarCombo : JComponent() {
  abstract fun updateFromPresentation(presentation: Presentation)
}
