// Stand-in for the host platform's diff: the changes that turn one sequence into another, found
// through a longest common subsequence of equal elements.
package com.intellij.util.diff

object Diff {
  /**
   * A run of changes: at [line0] of the first sequence [deleted] elements go, and at [line1] of the
   * second [inserted] elements come; [link] is the next change, further on in both.
   */
  class Change(@JvmField val line0: Int, @JvmField val line1: Int, @JvmField val deleted: Int, @JvmField val inserted: Int, @JvmField var link: Change?) {
    override fun toString() = "Change($line0, $line1, -$deleted, +$inserted)"
  }

  /** The first change of the chain, or null when the sequences are equal. */
  @JvmStatic
  fun <T> buildChanges(before: Array<T>, after: Array<T>): Change? {
    // The platform's Diff can throw FilesTooBigForDiffException on large input; this stub never
    // does.
    val n = before.size
    val m = after.size
    // common[i][j]: length of the longest common subsequence of before[i..] and after[j..]
    val common = Array(n + 1) { IntArray(m + 1) }
    for (i in n - 1 downTo 0) {
      for (j in m - 1 downTo 0) {
        common[i][j] = if (before[i] == after[j]) common[i + 1][j + 1] + 1 else maxOf(common[i + 1][j], common[i][j + 1])
      }
    }
    var first: Change? = null
    var last: Change? = null
    var i = 0
    var j = 0
    while (i < n || j < m) {
      if (i < n && j < m && before[i] == after[j]) {
        i++
        j++
        continue
      }
      val start0 = i
      val start1 = j
      while ((i < n || j < m) && !(i < n && j < m && before[i] == after[j])) {
        if (j >= m || (i < n && common[i + 1][j] >= common[i][j + 1])) i++ else j++
      }
      val change = Change(start0, start1, i - start0, j - start1, null)
      if (last == null) first = change else last.link = change
      last = change
    }
    return first
  }
}
