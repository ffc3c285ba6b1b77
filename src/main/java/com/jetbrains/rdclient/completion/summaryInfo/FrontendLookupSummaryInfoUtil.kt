/*
 * Shows the summary-info popup beside an open completion lookup and keeps it placed while the
 * lookup lives. showSummaryInfoPopup must run on the dispatch thread. It builds a
 * ParameterInfoListView, cancels any documentation hint and creates a non-focusable popup anchored
 * to the lookup component. It sizes the popup through SummaryInfoPositionAdjuster, trying the
 * right side and then the left. A lookup listener re-places the popup whenever it overlaps the
 * lookup horizontally. The lifetime cancels the popup and removes the listener on termination.
 */
package com.jetbrains.rdclient.completion.summaryInfo

import com.intellij.codeInsight.completion.CompletionService
import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.popup.PopupPositionManager
import com.intellij.util.getApplication
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.ide.model.LookupSummaryInfoWithTexts
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.awt.event.KeyEvent
import javax.swing.SwingUtilities

private const val MinTooltipWidth = 50

private const val MinTooltipHeight = 20

fun showSummaryInfoPopup(lifetime: Lifetime, summaryInfoWithTexts: LookupSummaryInfoWithTexts, lookup: LookupImpl) {
  getApplication().assertIsDispatchThread()

  if (!lookup.component.isShowing) {
    return
  }

  val completion = CompletionService.getCompletionService().currentCompletion
  // With no current completion this is false, so the cancel key stays enabled; for autopopup
  // completion the cancel key is disabled.
  val isAutomatic = completion?.isAutopopupCompletion() ?: false

  val positionAdjuster = SummaryInfoPositionAdjuster(lookup.currentItemBounds, lookup.component, 5)

  val editor = lookup.editor

  val listView = ParameterInfoListView(summaryInfoWithTexts, editor, lifetime)

  val docInfoHint = DocumentationManager.getInstance(lookup.project).docInfoHint
  docInfoHint?.cancel()

  // This check comes after the work above, so no popup is created for a view that has already
  // ended.
  if (lifetime.isNotAlive) {
    return
  }

  val popup = JBPopupFactory.getInstance()
    .createComponentPopupBuilder(listView, lookup.component)
    .setMinSize(JBUI.size(MinTooltipWidth, MinTooltipHeight))
    .setCancelKeyEnabled(!isAutomatic)
    .setResizable(false)
    .setRequestFocus(false)
    .setFocusable(false)
    .setModalContext(false)
    .setKeyEventHandler {
      when {
        // Escape hides the whole lookup, and both branches return false, so the event is never
        // consumed here.
        it.keyCode == KeyEvent.VK_ESCAPE -> {
          lookup.hide()
          return@setKeyEventHandler false
        }
      }
      return@setKeyEventHandler false
    }
    .createPopup()
  listView.setParent(popup)
  lifetime.onTermination { ->
    popup.cancel()
  }

  val positions = arrayOf(PopupPositionManager.Position.RIGHT, PopupPositionManager.Position.LEFT)
  // Only the size of the chosen rectangle is used; it fixes the list's preferred size before the
  // popup is placed.
  val size = positionAdjuster.calculatePopupRectangle(popup, positions).size
  listView.setPreferredListSize(size)
  listView.invalidate()
  listView.repaint()
  positionAdjuster.adjust(popup)

  val listener = object : LookupListener {
    override fun uiRefreshed() {
      if (!popup.isVisible || !lookup.component.isShowing) {
        return
      }

      val popupRectangle = popup.content.bounds
      val popupLocationOnScreen = popup.content.locationOnScreen
      val lookupRectangle = lookup.component.bounds
      val lookupLocationOnScreen = lookup.component.locationOnScreen

      val popupLeft = popupLocationOnScreen.x
      val popupRight = popupLocationOnScreen.x + popupRectangle.width
      val lookupLeft = lookupLocationOnScreen.x
      val lookupRight = lookupLocationOnScreen.x + lookupRectangle.width

      // For example, a popup spanning x 100..300 and a lookup spanning 300..500 share only an
      // edge, so nothing moves; any real horizontal overlap triggers re-adjustment.
      if (popupRight <= lookupLeft || lookupRight <= popupLeft) {
        return
      }

      val positionAdjuster = SummaryInfoPositionAdjuster(lookup.currentItemBounds, lookup.component, 5)
      val positions = arrayOf(PopupPositionManager.Position.RIGHT, PopupPositionManager.Position.LEFT)
      positionAdjuster.adjust(popup, positions)
      return
    }
  }
  lookup.addLookupListener(listener)
  lifetime.onTermination {
    lookup.removeLookupListener(listener)
  }

  // Packing runs on a later pass of the event queue, after this method returns and the popup has
  // been placed.
  SwingUtilities.invokeLater {
    popup.pack(false, true)
  }
}
