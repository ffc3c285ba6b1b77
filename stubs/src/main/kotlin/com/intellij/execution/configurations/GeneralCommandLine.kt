// Stand-in for the host platform's command line of a process to start.
package com.intellij.execution.configurations

class GeneralCommandLine {
  var exePath: String? = null
    private set
  val parameters: MutableList<String> = mutableListOf()

  fun withExePath(exePath: String) = apply { this.exePath = exePath }

  fun withParameters(vararg parameters: String) = apply { this.parameters.addAll(parameters) }

  fun toProcessBuilder(): ProcessBuilder = ProcessBuilder(listOf(exePath ?: error("No executable")) + parameters)
}
