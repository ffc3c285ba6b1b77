package com.jetbrains.thinclient.unattendedHost.controlCenter.ui

import com.intellij.openapi.actionSystem.ex.IdeaActionButtonLook
import com.intellij.openapi.actionSystem.ex.Win10ActionButtonLook
import java.awt.Color
import javax.swing.JComponent

/**
 * Button look of the control-center popup under the platform's look and feel: the backgrounds of
 * the control center's own states.
 */
class IdeaActionButtonLookBCC : IdeaActionButtonLook() {
  /**
   * Both looks delegate to the same getStateBackgroundImpl, so the two look and feels colour the
   * states alike.
   */
  override fun getStateBackground(component: JComponent, state: Int): Color? = getStateBackgroundImpl(component, state)
}

/**
 * The same under the Windows 10 look and feel.
 */
class Win10ActionButtonLookBCC : Win10ActionButtonLook() {
  /**
   * This is the same delegation as the IdeaActionButtonLook subclass, so change the two together.
   */
  override fun getStateBackground(component: JComponent, state: Int): Color? = getStateBackgroundImpl(component, state)
}
