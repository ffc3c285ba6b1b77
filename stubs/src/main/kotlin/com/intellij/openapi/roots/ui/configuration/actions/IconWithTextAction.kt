// Stand-in for the host platform's action drawn as a button with its icon and text.
package com.intellij.openapi.roots.ui.configuration.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JButton
import javax.swing.JComponent

object IconWithTextAction {
  @JvmStatic
  fun createCustomComponentImpl(action: AnAction, presentation: Presentation, place: String): JComponent =
    JButton(presentation.text, presentation.icon)
}
