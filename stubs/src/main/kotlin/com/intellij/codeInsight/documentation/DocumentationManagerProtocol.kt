// Stand-in for the host platform's documentation link protocols.
package com.intellij.codeInsight.documentation

object DocumentationManagerProtocol {
  /** Links to elements (psi_element://name). */
  const val PSI_ELEMENT_PROTOCOL = "psi_element://"
}
