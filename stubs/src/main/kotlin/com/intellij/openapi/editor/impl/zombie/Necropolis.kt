// Stand-in for the host platform's keeper of the editors' last states, which reopened editors are
// restored from. Headless, editors keep no state to restore, so it keeps none.
package com.intellij.openapi.editor.impl.zombie

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class Necropolis(val project: Project) {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): Necropolis = project.service()
  }
}
