// Stand-in for the host platform's popup factory: an action-group popup is made for the group and
// the data context given; headless, it is never shown on a screen.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JPanel

interface ListPopup : JBPopup {
  fun showInScreenCoordinates(owner: Component, point: Point)
}

abstract class JBPopupFactory {
  enum class ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }

  abstract fun createActionGroupPopup(
    title: String?,
    actionGroup: ActionGroup,
    dataContext: DataContext,
    selectionAidMethod: ActionSelectionAid,
    showDisabledActions: Boolean,
  ): ListPopup

  fun createBalloonBuilder(content: JComponent): BalloonBuilder = BalloonBuilder(content)

  private object Impl : JBPopupFactory() {
    override fun createActionGroupPopup(
      title: String?,
      actionGroup: ActionGroup,
      dataContext: DataContext,
      selectionAidMethod: ActionSelectionAid,
      showDisabledActions: Boolean,
    ): ListPopup = object : ListPopup {
      override val content: JComponent = JPanel()

      override fun showInScreenCoordinates(owner: Component, point: Point) {}
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): JBPopupFactory = Impl
  }
}
