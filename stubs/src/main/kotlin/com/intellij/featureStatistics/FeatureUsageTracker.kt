// Stand-in for the host platform's feature usage tracker: it counts how often each feature was used.
package com.intellij.featureStatistics

import java.util.concurrent.ConcurrentHashMap

class FeatureUsageTracker private constructor() {
  private val usages = ConcurrentHashMap<String, Int>()

  fun triggerFeatureUsed(featureId: String) {
    usages.merge(featureId, 1, Int::plus)
  }

  companion object {
    private val instance = FeatureUsageTracker()

    @JvmStatic
    fun getInstance(): FeatureUsageTracker = instance
  }
}
