package com.jetbrains.rdclient.usages

import com.intellij.usages.UsageGroup

/**
 * A group known only by its text: an outer level of a separable rule's group text. It compares and
 * equals by text, like FrontendUsageGroup, so the two kinds of groups with one text are one node.
 */
class FrontendStubUsageGroup(val text: String) : UsageGroup {
  override fun getPresentableGroupText(): String = text

  override fun toString(): String = text

  override fun compareTo(other: UsageGroup): Int {
    // Orders by text against both kinds of groups, so stubs and rule groups with one text sort as
    // one.
    if (other is FrontendStubUsageGroup) return text.compareTo(other.text)
    if (other is FrontendUsageGroup) return text.compareTo(other.text)
    // Any other kind of group sorts after this one.
    return -1
  }

  override fun equals(other: Any?): Boolean {
    return when (other) {
      is FrontendStubUsageGroup -> text == other.text
      is FrontendUsageGroup -> text == other.text
      else -> false
    }
  }

  /**
   * By text alone, matching equals for both kinds of groups.
   */
  override fun hashCode(): Int = text.hashCode()
}
