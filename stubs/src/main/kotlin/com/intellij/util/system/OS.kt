// Stand-in for the host platform's operating-system kinds.
package com.intellij.util.system

enum class OS {
  /**
   * The platform's OS also has FreeBSD; this stub counts it as Other.
   */
  Windows, macOS, Linux, Other;

  companion object {
    @JvmField
    val CURRENT: OS = System.getProperty("os.name").lowercase().let {
      when {
        it.startsWith("windows") -> Windows
        it.startsWith("mac") -> macOS
        it.startsWith("linux") -> Linux
        else -> Other
      }
    }
  }
}
