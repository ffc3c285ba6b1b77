/*
 * Gives the welcome screen one quick-access action, which wraps the registered "ShowSettings"
 * action. It is drawn as an icon-with-text component, and each update clears the icon and sets the
 * text to the common settings title, so only the label shows.
 */
package com.jetbrains.thinclient.welcomeScreen

import com.intellij.CommonBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionWrapper
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.roots.ui.configuration.actions.IconWithTextAction
import com.intellij.openapi.wm.WelcomeScreenCustomization
import javax.swing.JComponent

class ThinClientWelcomeConfigCustomization : WelcomeScreenCustomization {
  override fun createQuickAccessActions(parentDisposable: Disposable): MutableList<AnAction> {
    // getAction returns null when no action has that id, and the !! below then throws
    // NullPointerException, so "ShowSettings" must be registered before this runs.
    val action = ActionManager.getInstance().getAction("ShowSettings")
    val settingsAction = object : AnActionWrapper(action!!), CustomComponentAction {
      override fun createCustomComponent(presentation: Presentation, place: String): JComponent =
        IconWithTextAction.createCustomComponentImpl(this, presentation, place)

      // This override replaces the wrapper's update, so the presentation text and icon are set
      // here on each update.
      override fun update(e: AnActionEvent) {
        e.presentation.icon = null
        e.presentation.text = CommonBundle.settingsTitle()
      }
    }

    return mutableListOf(settingsAction)
  }
}
