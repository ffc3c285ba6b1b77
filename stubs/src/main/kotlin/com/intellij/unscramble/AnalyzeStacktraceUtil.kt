// Stand-in for the host platform's stack-trace analysis: the point of the filters that make links of a stack trace.
package com.intellij.unscramble

import com.intellij.execution.filters.Filter
import com.intellij.openapi.extensions.ProjectExtensionPointName

object AnalyzeStacktraceUtil {
  @JvmField
  val EP_NAME = ProjectExtensionPointName<Filter>("com.intellij.analyzeStacktraceFilter")
}
