package com.jetbrains.thinclient.toolWindow

import com.intellij.ide.OccurenceNavigator
import javax.swing.JPanel

/**
 * Stands in a tool window tab for the occurrence navigator of the backend's content: it tells the
 * Next/Previous Occurrence actions that the tab has occurrences, and leaves the moving to the backend,
 * whose own navigator runs them there.
 */
class DeputyOccurenceNavigatorComponent : JPanel(), OccurenceNavigator {
  /**
   * Always true, so Next and Previous stay enabled even at the last occurrence; the backend
   * decides whether anything moves.
   */
  override fun hasNextOccurence(): Boolean = true

  override fun hasPreviousOccurence(): Boolean = true

  /**
   * Null because the client has no location of its own to go to.
   */
  override fun goNextOccurence(): OccurenceNavigator.OccurenceInfo? = null

  override fun goPreviousOccurence(): OccurenceNavigator.OccurenceInfo? = null
}
