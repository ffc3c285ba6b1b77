// Stand-in for the host platform's phases of the way to smart mode.
package com.intellij.internal.statistic

import com.intellij.util.messages.Topic

enum class SmartModeTransitionPhase { REMDEV_BACKEND_PROJECT_LOADED, EDITORS_REOPENED }

interface SmartModeTransitionPhaseListener {
  fun phaseStarted(phase: SmartModeTransitionPhase) {}
  fun phaseFinished(phase: SmartModeTransitionPhase) {}

  companion object {
    @JvmField
    val TOPIC = Topic(SmartModeTransitionPhaseListener::class.java)
  }
}
