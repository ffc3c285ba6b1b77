// Stand-in for the host platform's action registrar and actions with their own component.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JComponent

interface ActionRuntimeRegistrar {
  fun registerAction(actionId: String, action: AnAction)
  fun unregisterAction(actionId: String)
  fun replaceAction(actionId: String, newAction: AnAction)
  fun getActionOrStub(actionId: String): AnAction?
}

interface CustomComponentAction {
  fun createCustomComponent(presentation: Presentation, place: String): JComponent
}
