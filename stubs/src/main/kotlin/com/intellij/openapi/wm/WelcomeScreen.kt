// Stand-in for the host platform's welcome screen parts that plugins add: tabs (extension point
// "com.intellij.welcomeTabFactory") and quick-access actions ("com.intellij.welcomeScreenCustomization").
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import javax.swing.JComponent

interface WelcomeScreenTab {
  val title: String
  val associatedComponent: JComponent
}

interface WelcomeTabFactory {
  fun createWelcomeTab(parentDisposable: Disposable): WelcomeScreenTab
}

interface WelcomeScreenCustomization {
  fun createQuickAccessActions(parentDisposable: Disposable): MutableList<AnAction>
}
