// Stand-in for the host platform's hook into code reformatting: the formatter hands each file
// write to the registered interceptor (extension point "com.intellij.layoutCodeProcessorWriteInterceptor")
// instead of running it itself; the stand-in has no formatter of its own.
package com.intellij.codeInsight.actions

import com.intellij.openapi.project.Project

abstract class AbstractLayoutCodeProcessorWriteInterceptor {
  abstract fun runFileWrite(runnable: Runnable, project: Project, commandName: String)
}
