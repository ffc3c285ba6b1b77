/*
 * Exposes connection state, two ping readings and backend responsiveness as observable properties,
 * looked up per project.
 */
package com.jetbrains.rdclient.diagnostics

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.IPropertyView

interface DiagnosticsService {
  val isConnected: IPropertyView<Boolean>
  val pingDirect: IPropertyView<Int>
  val pingUiThread: IPropertyView<Int>
  val isBackendResponsive: IPropertyView<Boolean>

  companion object {
    // Returns null when the project has no registered implementation.
    fun getInstanceOrNull(project: Project): DiagnosticsService? {
      return project.getService(DiagnosticsService::class.java)
    }
  }
}
