/*
 * A single root group for all found usages. Every instance equals every other one, hashes by its
 * fixed title, and sorts before any other kind of group.
 */
package com.jetbrains.rdclient.usages

import com.intellij.usages.UsageGroup

class FrontendRootUsageGroup : UsageGroup {
  val title = "Found usages"

  override fun getPresentableGroupText(): String = title

  override fun toString(): String = title

  override fun compareTo(other: UsageGroup?): Int {
    return if (other is FrontendRootUsageGroup) {
      0
    } else {
      -1
    }
  }

  override fun equals(other: Any?): Boolean {
    return other is FrontendRootUsageGroup
  }

  override fun hashCode(): Int {
    return title.hashCode()
  }
}
