// Stand-in for the host platform's import of settings from another installation: the form of the
// name of a settings folder (a product name and its version).
package com.intellij.openapi.application

import java.util.regex.Pattern

object ConfigImportHelper {
  @JvmField
  val SELECTOR_PATTERN: Pattern = Pattern.compile("\\.?([^\\d]+)(\\d+(?:\\.\\d+)*)")
}
