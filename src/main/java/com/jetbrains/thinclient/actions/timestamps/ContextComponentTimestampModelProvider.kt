/*
 * Builds an action timestamp from the context component in the data context, so two invocations
 * compare as equal only when they target the same component; it returns null when the context
 * holds no component.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import java.awt.Component
import java.lang.ref.WeakReference

class ContextComponentTimestampModelProvider : ActionTimestampModelProvider {

  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    val component = PlatformCoreDataKeys.CONTEXT_COMPONENT.getData(dataContext) ?: return null
    // The WeakReference lets the timestamp point at the component without keeping it reachable.
    return ContextComponentTimestampModel(WeakReference<Component>(component))
  }

}
