// Stand-in for the host platform's severities of highlighted problems and their groups: a severity
// has a name and a value that orders it among the others.
package com.intellij.lang.annotation

class HighlightSeverity(val name: String, @JvmField val myVal: Int) : Comparable<HighlightSeverity> {
  override fun compareTo(other: HighlightSeverity) = myVal.compareTo(other.myVal)
  override fun equals(other: Any?) = other is HighlightSeverity && other.name == name
  override fun hashCode() = name.hashCode()
  override fun toString() = name

  companion object {
    @JvmField val INFORMATION = HighlightSeverity("INFORMATION", 10)
    @JvmField val GENERIC_SERVER_ERROR_OR_WARNING = HighlightSeverity("GENERIC_SERVER_ERROR_OR_WARNING", 100)
    @JvmField val WEAK_WARNING = HighlightSeverity("WEAK_WARNING", 200)
    @JvmField val WARNING = HighlightSeverity("WARNING", 300)
    @JvmField val ERROR = HighlightSeverity("ERROR", 400)
  }
}

/** Problems of one group share their fixes and suppressions. */
interface ProblemGroup {
  val problemName: String?
}
