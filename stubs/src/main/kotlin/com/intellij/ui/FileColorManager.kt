// Stand-in for the host platform's file colours of a project: the colours by name that scopes and
// tabs may use, and whether tabs are coloured.
package com.intellij.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.awt.Color

@Service(Service.Level.PROJECT)
class FileColorManager {
  var isEnabledForTabs: Boolean = true
  var isEnabledForProjectView: Boolean = true

  private val colors = mapOf(
    "Blue" to Color(0xEAF6FF), "Green" to Color(0xEFFAE7), "Orange" to Color(0xF6E9DC),
    "Rose" to Color(0xF2DCDA), "Violet" to Color(0xE6E0F1), "Yellow" to Color(0xFFFFE4), "Gray" to Color(0xF5F5F5),
  )

  /** The colour of the name; null for a name it does not know. */
  fun getColor(name: String): Color? = colors[name]

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileColorManager = project.service()
  }
}
