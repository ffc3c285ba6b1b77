/*
 * Provides an action's custom toolbar component by filling an initially empty, transparent panel
 * with a component requested through backendGetCustomComponentAsync for the action id. A request
 * starts when the panel becomes showing, or when an update finds the panel empty. Each request is
 * tied to a fresh lifetime stored on the panel. On success, the returned component is placed in
 * the panel's center and refreshed from the presentation. If the panel stays hidden, its lifetime
 * is terminated and its content removed, so the next showing requests it again.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.impl.AbstractToolbarCombo
import com.intellij.util.application
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.rd.actions.IS_CUSTOM_COMPONENT_ACTION
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import java.awt.Component
import java.awt.Container
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import javax.swing.JComponent

class BackendCustomComponentAction(val actionId: String) : CustomComponentAction {
  override fun createCustomComponent(presentation: Presentation, place: String): JComponent = MyPanel(presentation, place).apply {
    addHierarchyListener(MyHierarchyListener(this))
  }

  /**
   * Only a panel whose single child is an AbstractToolbarCombo is refreshed, and an empty panel
   * triggers a request; any other content is left untouched.
   */
  override fun updateCustomComponent(panel: JComponent, presentation: Presentation) {
    val panel1 = panel as? MyPanel ?: return
    val component = panel1.components.singleOrNull()
    when {
      component is AbstractToolbarCombo -> {
        component.updateFromPresentation(presentation)
      }
      component == null -> {
        requestBackendComponent(actionId, panel1)
      }
    }
  }

  private fun requestBackendComponent(actionId: String, panel: MyPanel) {
    // A request is already in flight for this panel
    val oldLifetime = panel.componentRequestedLifetime
    if (oldLifetime?.isAlive == true) return

    val project = getProjectFromHierarchy(panel)
    // A null project also returns here, because null compared with `!= false` is true.
    if (project?.isDisposed != false) return

    val actionLifetime = LifetimeDefinition().also {
      panel.componentRequestedLifetime = it
    }

    backendGetCustomComponentAsync(
      actionId,
      panel.presentation,
      panel.place,
      project,
      actionLifetime
    )?.onSuccess {
      // A terminated lifetime means the panel was hidden meanwhile, so a late result is dropped.
      // The follow-up update then finds the single child and, if it is a combo, applies the
      // presentation.
      if (actionLifetime.isAlive && it != null) {
        it.isOpaque = false
        panel.addToCenter(it)
        updateCustomComponent(panel, panel.presentation)
      }
    }
  }

  private fun getProjectFromHierarchy(parent: Container): Project? =
    DataManager.getInstance().getDataContext(parent as Component).project

  private inner class MyHierarchyListener(private val panel: MyPanel) : HierarchyListener {
    override fun hierarchyChanged(e: HierarchyEvent) {
      if (panel.isShowing) {
        requestBackendComponent(actionId, panel)
      }
      else {
        // Cancel the pending request if the panel is still hidden later on
        application.invokeLater({
                                  // Rechecking after queued events lets a panel that is shown
                                  // again in the meantime keep its content and request.
                                  if (!panel.isShowing) {
                                    panel.componentRequestedLifetime?.terminate()
                                    panel.removeAll()
                                  }
                                }, ModalityState.any())
      }
    }
  }

  private class MyPanel(val presentation: Presentation, val place: String) : BorderLayoutPanel() {
    /**
     * This lifetime stays alive while a request is pending or its content is attached. It is
     * terminated only when the panel stays hidden, which lets a later showing start a new request.
     */
    var componentRequestedLifetime: LifetimeDefinition? = null

    init {
      isOpaque = false
    }
  }

  override fun toString(): String {
    return "BackendCustomComponentAction(actionId='$actionId')"
  }

  companion object {
    fun initIfNeeded(backendId: String, presentation: Presentation, model: PresentationModel) {
      // The provider is installed only when the model carries the custom-component marker and no
      // provider is set yet, so an existing provider is never replaced.
      if (model.clientProperties?.any { it.name == IS_CUSTOM_COMPONENT_ACTION.toString() } == true
          && presentation.getClientProperty(ActionUtil.COMPONENT_PROVIDER) == null
      ) {
        presentation.putClientProperty(ActionUtil.COMPONENT_PROVIDER, BackendCustomComponentAction(backendId))
      }
    }
  }
}
