/*
 * Binds protocol models to client-side UI. Two listeners subscribe to reactive values: one for a
 * project session's leads popup, and one for the app session's popups, context menus, hints and
 * balloons. Each shown item lives for the lifetime its entry gets from view, and popups and hints
 * remove their own entries when closed or hidden, which ends that lifetime. The hint collection is
 * built and wired locally, then published to the model. Context menus choose their anchor point
 * and target component according to the kind of position context sent with them.
 */
package com.jetbrains.thinclient.ui.popups

import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.concurrency.currentThreadContext
import com.intellij.concurrency.installThreadContext
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPopupMenu
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.util.getApplication
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeActionMenu
import com.jetbrains.rd.ide.model.BeHint
import com.jetbrains.rd.ide.model.BeHintCollection
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionDirectTransferContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupPositionTreeOrTableSelectedItemContext
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.ui.bedsl.util.UIDataConstants
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.ui.bindable.popup.PopupUtils
import com.jetbrains.rd.ui.bindable.views.contextProviders.BeContextProvider
import com.jetbrains.rd.ui.bindable.views.listControl.utils.tryGetSelectedItemBounds
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.actions.base.AsyncActionGroupExpandResponseElement
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.lux.LuxClientService

import java.awt.Component
import java.awt.MouseInfo
import java.awt.Point

import javax.swing.JComponent
import javax.swing.SwingUtilities

import kotlinx.coroutines.CompletableDeferred

object ThinClientPopupsHost {

  /**
   * Shows each value of the leads popup property for the inner lifetime view supplies, which ends
   * when the value is replaced or the session ends.
   */
  class LeadsPopupModelListener : ClientSessionListener {
    override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
      val protocolModel = session.protocolModel
      val leadsPopupModel = protocolModel.leadsPopupModel
      leadsPopupModel.view(lifetime) { lt, popupModel ->
        showLeadsPopup(session.project, lt, popupModel)
      }
    }
  }

  class UIAutomationInteractionModelListener : RootExtListener<UIAutomationInteractionModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: UIAutomationInteractionModel) {
      model.activePopups.viewNotNull(lifetime) { lt, popupWithId ->
        showBePopup(lt, model, popupWithId)
      }

      // The per-menu lifetime is not passed on, so a shown menu is not closed when the value
      // changes.
      model.contextMenu.viewNotNull(lifetime) { lt, contextMenu ->
        showBeMenu(contextMenu)
      }

      val hintsCollection = model.hintCollection
      val hintCollection = BeHintCollection()

      hintCollection.hints.viewNotNull(lifetime) { lt, entry ->
        showBeHint(lt, hintCollection, entry)
      }

      hintCollection.hideAllHints.advise(lifetime) {
        HintManagerImpl.getInstanceImpl().hideAllHints()
      }

      hintCollection.hideHints.advise(lifetime) { flags ->
        HintManagerImpl.getInstanceImpl().hideHints(
          BeHintViewBuilder.decodeFlags(flags.hideMask),
          flags.hideOnlyOne,
          false)
      }

      // Set only after every handler above is advised, so the collection is fully wired before the
      // model sees it.
      hintsCollection.set(hintCollection)

      model.beBalloons.viewNotNull(lifetime) { lt, balloon ->
        balloon.value.showBalloon(lt)
      }
    }
  }

  private fun showBeMenu(beMenu: BeActionMenu) {
    // Anything other than an action group is ignored and no menu appears.
    val group = ActionProvider.getAction(beMenu.group) as? ActionGroup ?: return

    val popupMenu: ActionPopupMenu = ActionManager.getInstance().createActionPopupMenu(beMenu.place, group)
    // Default anchor is the mouse pointer in screen coordinates; each context branch below may
    // replace it.
    var point: Point = MouseInfo.getPointerInfo().location

    val windowManagerEx = WindowManagerEx.getInstanceEx()
    // Without a recently focused window there is nothing to search for a component, so no menu is
    // shown.
    val parent = windowManagerEx.mostRecentFocusedWindow ?: return

    // Start with the component currently under the mouse cursor
    var component = getDeepestComponent(point, parent)

    val contextBean = beMenu.context
    // Anchors at the right edge and vertical middle of the selected row or cell; for example,
    // bounds at (10, 20) with size 100×30 give the point (110, 35). If no bounds are found, the
    // pointer position and the component under it are kept.
    if (contextBean is BePopupPositionTreeOrTableSelectedItemContext) {
      val currentSession = ClientSessionsUtil.getCurrentSession(getApplication())
      val componentWeakReference = ConverterStorage.getInstance(currentSession).tryGetComponentByDataId(contextBean.componentId)

      val bounds = componentWeakReference?.let { it.tryGetSelectedItemBounds() }
      if (bounds != null) {
        point = Point(bounds.point.point.x + bounds.dimension.width, bounds.point.point.y + bounds.dimension.height / 2)
        component = componentWeakReference
      }

      popupMenu.setTargetComponent(component as JComponent)
    }
    else if (contextBean is BePopupPositionComponentContext) {
      // Falls back to the pointer position and the component under it when the context yields no
      // point.
      val contextPoint = BeContextProvider.getPointFromContext(null, contextBean, null)
      if (contextPoint != null) {
        point = contextPoint.originalPoint
        component = contextPoint.originalComponent
      }
      popupMenu.setTargetComponent(component as JComponent)
    }
    else if (contextBean is BePopupPositionScreenPointContext) {
      point = Point(contextBean.x, contextBean.y)

      // Nothing under the point: there is no component to show the menu on
      component = getDeepestComponent(point, parent) ?: return

      // Converts the point in place, so the data context below receives coordinates relative to
      // the component.
      SwingUtilities.convertPointFromScreen(point, component)

      popupMenu.setDataContext {
        val dataContext = DataManager.getInstance().getDataContext(component)
        SimpleDataContext.builder()
          .setParent(dataContext)
          .add(UIDataConstants.CONTROL_POINT, point)
          .build()
      }
    }
    else if (contextBean is BePopupPositionDirectTransferContext) {
      // The point is used as given and is not converted. If the lux id does not resolve, the
      // component under the mouse is kept.
      point = Point(contextBean.x, contextBean.y)
      val programmaticId = LuxClientService.instance.getComponentById(contextBean.luxId)
      component = programmaticId?.panel ?: component

      // The lambda reads the point and component when the data context is requested, after both
      // are final.
      popupMenu.setDataContext {
        val dataContext = DataManager.getInstance().getDataContext(component)
        SimpleDataContext.builder()
          .setParent(dataContext)
          .add(UIDataConstants.CONTROL_POINT, point)
          .build()
      }
    }

    // CompletableDeferred(value) is already complete. Installing it in the thread context only
    // while show runs lets the async group expansion during showing find the response.
    val elem = AsyncActionGroupExpandResponseElement(
      response = CompletableDeferred(beMenu.response))
    installThreadContext(currentThreadContext() + elem, true) {
      popupMenu.component.show(component, point.x, point.y)
    }
  }

  /**
   * Gets the deepest component under a given point relative to a parent component.
   *
   * This function translates the absolute screen coordinates of a point to coordinates
   * relative to the specified [parent] component and then uses [SwingUtilities.getDeepestComponentAt]
   * to find the deepest child component at that point.
   *
   * @param point The point in screen coordinates.
   * @param parent The parent component from which to determine the relative position of the point.
   *               This is typically a window or a container component.
   * @return The deepest child component located at the given point within the parent component, or null if there is none.
   */
  private fun getDeepestComponent(point: Point, parent: Component): Component? {
    // Copies the point because convertPointFromScreen mutates its argument, and callers keep using
    // their original screen point.
    val component = Point(point.x, point.y)
    SwingUtilities.convertPointFromScreen(component, parent)
    return SwingUtilities.getDeepestComponentAt(parent, component.x, component.y)
  }

  private fun showLeadsPopup(project: Project, lifetime: Lifetime, popupModel: BeAbstractPopup) {
    PopupUtils.showPopup(popupModel, project, lifetime, restore = true)
  }

  private fun showBePopup(lifetime: Lifetime, interactionModel: UIAutomationInteractionModel, popupWithId: Map.Entry<Int, BeAbstractPopup>) {
    val (popupId, popup) = popupWithId

    // Popups without a project id are shown with a null project.
    val project = popup.projectId?.let { projectId ->
      projectId.toProject()
    }

    PopupUtils.showPopup(popup, project, lifetime)

    // Only CLOSE removes the entry. Removing it ends the lifetime given by viewNotNull, which also
    // disposes this subscription.
    popup.result.advise(lifetime) { dialogResult ->
      if (dialogResult == DialogResult.CLOSE) {
        interactionModel.activePopups.remove(popupId)
      }
    }
  }

  private fun showBeHint(lifetime: Lifetime, hintCollection: BeHintCollection, entry: Map.Entry<Int, BeHint>) {
    val (hintId, beHint) = entry

    // On hide, the listener hears onHidden first, and then the entry is removed, which ends the
    // hint's lifetime.
    BeHintViewBuilder(beHint, lifetime)
      .setOnHintHiddenCallback {
        beHint.onHidden.fire(Unit)
        hintCollection.hints.remove(hintId)
      }.show()
  }
}
