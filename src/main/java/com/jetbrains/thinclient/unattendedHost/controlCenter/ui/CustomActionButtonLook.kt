/*
 * Chooses action button backgrounds per button state. It uses theme pressed colors for pushed and
 * popped buttons and the component's own background for normal ones.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter.ui

import com.intellij.openapi.actionSystem.ActionButtonComponent
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI

import java.awt.Color

import javax.swing.JComponent

/**
 * Background color for an action button in the given state; unknown states get magenta.
 */
internal fun getStateBackgroundImpl(component: JComponent, state: Int): Color? =
  when (state) {
    // The result is null unless a background was explicitly set on the component.
    ActionButtonComponent.NORMAL -> if (component.isBackgroundSet) component.background else null
    // The pressed color is used only in the new UI; the classic UI gets the plain background
    // instead.
    ActionButtonComponent.PUSHED -> if (ExperimentalUI.isNewUI()) JBUI.CurrentTheme.ActionButton.pressedBackground() else JBColor.background()
    ActionButtonComponent.POPPED -> JBUI.CurrentTheme.ActionButton.pressedBackground()
    else -> JBColor.MAGENTA
  }
