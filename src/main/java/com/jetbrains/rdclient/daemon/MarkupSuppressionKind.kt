package com.jetbrains.rdclient.daemon

/**
 * What a markup suppressor holds back: nothing, or the removal of highlighters.
 */
enum class MarkupSuppressionKind {
  /**
   * NONE lets every change through.
   */
  NONE,
  /**
   * DELETION keeps highlighters that would otherwise be removed.
   */
  DELETION
}
