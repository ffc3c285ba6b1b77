// Stand-in for the host platform's popup factory: headless, an action-group popup is never shown on a screen.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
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

  /** An action-group popup that shows the actions the condition lets in, for the given place. */
  fun createActionGroupPopup(
    title: String?,
    actionGroup: ActionGroup,
    dataContext: DataContext,
    selectionAidMethod: ActionSelectionAid,
    showDisabledActions: Boolean,
    disposeCallback: Runnable?,
    maxRowCount: Int,
    preselectCondition: ((AnAction) -> Boolean)?,
    actionPlace: String?,
  ): ListPopup = createActionGroupPopup(title, actionGroup, dataContext, selectionAidMethod, showDisabledActions)

  fun createBalloonBuilder(content: JComponent): BalloonBuilder = BalloonBuilder(content)

  /** Just below the line of the editor's caret. */
  fun guessBestPopupLocation(editor: com.intellij.openapi.editor.Editor): com.intellij.ui.awt.RelativePoint {
    val caret = editor.logicalPositionToXY(editor.caretModel.logicalPosition)
    return com.intellij.ui.awt.RelativePoint(editor.contentComponent, java.awt.Point(caret.x, caret.y + editor.lineHeight))
  }

  /** Whether that place shows in the editor's visible area. */
  fun isBestPopupLocationVisible(editor: com.intellij.openapi.editor.Editor): Boolean {
    val visible = editor.contentComponent.visibleRect
    return visible.isEmpty || visible.contains(guessBestPopupLocation(editor).originalPoint)
  }

  fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder =
    ComponentPopupBuilder(content, preferableFocusComponent)

  private object Impl : JBPopupFactory() {
    override fun createActionGroupPopup(
      title: String?,
      actionGroup: ActionGroup,
      dataContext: DataContext,
      selectionAidMethod: ActionSelectionAid,
      showDisabledActions: Boolean,
    ): ListPopup = object : ListPopup {
      override val content: JComponent = JPanel()

      // Does nothing in this stub, unlike the platform, which shows the popup at that point of the
      // screen.
      override fun showInScreenCoordinates(owner: Component, point: Point) {}
    }
  }

  companion object {
    /**
     * Always the one headless object in this stub; the platform gets its factory as an application
     * service.
     */
    @JvmStatic
    fun getInstance(): JBPopupFactory = Impl
  }
}
