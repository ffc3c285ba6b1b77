/*
 * Builds a timestamp model for an action from the component in its data context. It walks up the
 * UI parents of that component until one is registered in ConverterStorage for the current client
 * session, and uses that id as the context id. If there is no component, or no registered
 * ancestor, no model is made.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.getApplication
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeContextIdTimestampModel
import com.jetbrains.ide.model.uiautomation.BePoint
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ui.bedsl.util.UIDataConstants
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import javax.swing.JComponent

class BeContextIdTimestampModelProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    val component = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT) ?: return null
    var contextId: Int? = null
    for (parent in UIUtil.uiParents(component, false)) {
      contextId = (parent as? JComponent)?.let { ConverterStorage.getComponentId(it, ClientSessionsUtil.getCurrentSession(getApplication())) }
      // The nearest registered ancestor wins, so the loop stops at the first non-null id.
      if (contextId != null) {
        break
      }
    }

    if (contextId == null) return null
    // The point is optional: a missing CONTROL_POINT gives a null point and does not stop the
    // model from being built.
    val point = dataContext.getData(UIDataConstants.CONTROL_POINT)?.let { BePoint(it.x, it.y) }

    return BeContextIdTimestampModel(contextId!!, point)
  }
}
