// Stand-in for the host platform's documentation link protocols, and the documentation hint of a
// project (headless, documentation shows in no popup: see lang.documentation.ide.impl).
package com.intellij.codeInsight.documentation

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup

object DocumentationManagerProtocol {
  /** Links to elements (psi_element://name). */
  const val PSI_ELEMENT_PROTOCOL = "psi_element://"
}

class DocumentationManager private constructor() {
  /** The popup of documentation on screen: none here. */
  val docInfoHint: JBPopup? get() = null

  companion object {
    private val instance = DocumentationManager()

    /**
     * The project is ignored here; the platform keeps one manager per project.
     */
    @JvmStatic
    fun getInstance(project: Project): DocumentationManager = instance
  }
}
