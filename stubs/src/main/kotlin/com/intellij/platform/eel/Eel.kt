// Stand-in for the host platform's execution environments ("eel"): which machine a project's
// files and processes live on.
package com.intellij.platform.eel

enum class EelOsFamily { Windows, Posix }

interface EelDescriptor {
  val osFamily: EelOsFamily
  val machine: EelMachine
}

interface EelMachine {
  val name: String
}

/** A path on some machine, as that machine writes it ('/' between names here). */
class EelPath internal constructor(private val path: String) {
  override fun toString() = path
}

/** The path as this machine's environment names it. */
fun localEelPath(path: java.nio.file.Path): EelPath = EelPath(path.toAbsolutePath().normalize().toString().replace(java.io.File.separatorChar, '/'))

class EelUnavailableException(message: String) : Exception(message)
