// Stand-in for the host platform's occurrence navigator: a view whose occurrences the Next/Previous
// Occurrence actions step through.
package com.intellij.ide

interface OccurenceNavigator {
  class OccurenceInfo

  fun hasNextOccurence(): Boolean
  fun hasPreviousOccurence(): Boolean
  fun goNextOccurence(): OccurenceInfo?
  fun goPreviousOccurence(): OccurenceInfo?
}
