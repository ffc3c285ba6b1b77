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

class EelUnavailableException(message: String) : Exception(message)
