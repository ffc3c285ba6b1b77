// Stand-in for the host platform's command-line commands: the host runs the starter registered
// (extension point "com.intellij.appStarter") under the command's name, with its arguments.
package com.intellij.openapi.application

import com.intellij.ide.CliResult

abstract class ModernApplicationStarter {
  open fun isHeadless(): Boolean = true

  open fun canProcessExternalCommandLine(): Boolean = false

  abstract suspend fun start(args: List<String>)

  /** A command given to the already running host. */
  open suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult = CliResult(1, "Not supported")
}
