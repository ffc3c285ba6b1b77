// Stand-in for the host platform's command line of a process to start.
package com.intellij.execution.configurations

class GeneralCommandLine() {
  var exePath: String? = null
    private set
  val parameters: MutableList<String> = mutableListOf()
  private val environment = mutableMapOf<String, String>()

  /** The executable, then its parameters. */
  constructor(vararg command: String) : this() {
    command.firstOrNull()?.let { exePath = it }
    parameters.addAll(command.drop(1))
  }

  /**
   * Parameters are joined as they are here, while the platform's command line string quotes
   * parameters that contain spaces.
   */
  val commandLineString: String get() = (listOfNotNull(exePath) + parameters).joinToString(" ")

  fun withExePath(exePath: String) = apply { this.exePath = exePath }

  fun withParameters(vararg parameters: String) = apply { this.parameters.addAll(parameters) }

  fun withEnvironment(environment: Map<String, String>) = apply { this.environment.putAll(environment) }

  fun toProcessBuilder(): ProcessBuilder =
    ProcessBuilder(listOf(exePath ?: error("No executable")) + parameters).also { it.environment().putAll(environment) }

  fun createProcess(): Process = toProcessBuilder().start()

  override fun toString() = commandLineString
}
