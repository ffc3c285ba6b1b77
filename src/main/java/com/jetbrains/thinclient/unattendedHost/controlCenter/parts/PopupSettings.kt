/*
 * Builds a one-button toolbar whose toggle pins or unpins a popup and stores that choice as a
 * persisted boolean. The pin action flips the stored flag first, then reads it back to set up the
 * popup taken from the action event. A detached popup stays open on outside clicks and window
 * deactivation and can be moved. An attached one is moved back next to its parent component. Both
 * update and actionPerformed copy the flag into the toggle's selected state.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter.parts

import com.intellij.icons.AllIcons
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.ex.ActionButtonLook
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.ui.popup.AbstractPopup
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.unattendedHost.controlCenter.BCC_PARENT_COMPONENT
import com.jetbrains.thinclient.unattendedHost.controlCenter.BCC_POPUP_KEY
import com.jetbrains.thinclient.unattendedHost.controlCenter.ui.IdeaActionButtonLookBCC
import com.jetbrains.thinclient.unattendedHost.controlCenter.ui.Win10ActionButtonLookBCC
import java.awt.Dimension
import javax.swing.JComponent

fun getPopupSettingsActions(): ActionToolbar {
  val pin = object : DumbAwareAction(), CustomComponentAction, Toggleable {
    override fun getActionUpdateThread(): ActionUpdateThread {
      // update only reads the stored flag and sets presentation fields, so it runs on a background
      // thread.
      return ActionUpdateThread.BGT
    }

    override fun actionPerformed(e: AnActionEvent) {
      // The flag is flipped before anything else, so each isDetached() call below returns the new
      // state.
      toggleDetached()
      // The Kotlin cast throws if the event has no popup under this key or holds a popup of
      // another type.
      val popup = e.getData(BCC_POPUP_KEY) as AbstractPopup
      popup.setCancelOnClickOutside(!isDetached())
      popup.setCancelOnWindowDeactivation(!isDetached())

      popup.setIsMovable(isDetached())

      e.getData(BCC_PARENT_COMPONENT)?.let {
        // Only re-attaching moves the popup, and a newly detached popup stays where it is. With no
        // parent component in the context, the popup is not moved at all.
        if (!isDetached()) {
          val point = positionForPopup(it)
          popup.setLocation(point)
        }
      }
      Toggleable.setSelected(e.presentation, isDetached())
    }

    override fun update(e: AnActionEvent) {
      e.presentation.icon = AllIcons.General.Pin_tab
      e.presentation.text =
        if (isDetached()) PlatformFrontendSplitBundle.message("bcc.action.unpin.text") else PlatformFrontendSplitBundle.message("bcc.action.pin.text")
      Toggleable.setSelected(e.presentation, isDetached())
    }

    override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
      // The button is 24 by 26, scaled for the screen.
      val dimension = Dimension(JBUI.scale(24), JBUI.scale(26))
      return object : ActionButton(this, presentation, place, dimension) {
        // The look is chosen once, when the button is created, so it does not follow later
        // look-and-feel changes.
        private val myButtonLook: ActionButtonLook =
          if (UIUtil.isUnderWin10LookAndFeel()) Win10ActionButtonLookBCC() else IdeaActionButtonLookBCC()

        override fun getButtonLook(): ActionButtonLook {
          return myButtonLook
        }
      }
    }
  }

  return ActionManager.getInstance().createActionToolbar("GTW_BCC", object : DefaultActionGroup(pin) {
    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.BGT
    }
  }, true)
}

/**
 * The flag reads false until it has first been set, so popups start attached.
 */
fun isDetached(): Boolean {
  return PropertiesComponent.getInstance().getBoolean("gtw_bcc_isDetached")
}

private fun toggleDetached() {
  PropertiesComponent.getInstance().setValue("gtw_bcc_isDetached", !isDetached())
}
