/*
 * Defines an extension point through which plugins adjust an action event's presentation on the
 * frontend; the companion's static decorate functions pass each call to every registered
 * decorator, with or without a backend action id.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName

interface FrontendPresentationDecorator {
  fun decorate(backendActionId: String, action: AnAction?, event: AnActionEvent)
  fun decorate(action: AnAction?, event: AnActionEvent)
  companion object {
    private val EP: ExtensionPointName<FrontendPresentationDecorator> =
      ExtensionPointName.create<FrontendPresentationDecorator>("com.intellij.rdclient.presentationDecorator")
    // forEachExtensionSafe logs an extension's exception and moves on, so one failing decorator
    // does not stop the rest.
    fun decorate(backendActionId: String, action: AnAction?, event: AnActionEvent) {
      EP.forEachExtensionSafe { it.decorate(backendActionId, action, event) }
    }
    fun decorate(action: AnAction?, event: AnActionEvent) {
      EP.forEachExtensionSafe { it.decorate(action, event) }
    }
  }
}
