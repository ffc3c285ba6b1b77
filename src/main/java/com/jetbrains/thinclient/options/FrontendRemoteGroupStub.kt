/*
 * A settings group placeholder whose id, parent id, weight, display name and description all come
 * from a ConfigurableGroupInfo. Children sit in a read-only list, and addChild returns a new stub
 * instead of changing this one, so callers must keep the returned value. It has no UI, never
 * reports changes, and its apply does nothing.
 */
package com.jetbrains.thinclient.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ConfigurableWithId
import com.intellij.openapi.options.ex.HierarchicalConfigurable
import com.intellij.openapi.options.ex.Weighted
import com.jetbrains.codeWithMe.model.ConfigurableGroupInfo

class FrontendRemoteGroupStub(val groupInfo: ConfigurableGroupInfo,
                              val children: List<Configurable> = listOf()
) : ConfigurableWithId,
  HierarchicalConfigurable, Weighted, ConfigurableGroup {

  override fun getId(): String = groupInfo.id
  override fun getParentId(): String? = groupInfo.parentId
  override fun getWeight(): Int = groupInfo.weight
  override fun getDisplayName(): String = groupInfo.displayName
  override fun getDescription(): String = groupInfo.description

  /**
   * toTypedArray builds a new array on each call, so callers cannot alter the children list
   * through it.
   */
  override fun getConfigurables(): Array<Configurable> = children.toTypedArray()

  override fun addChild(configurable: Configurable?): FrontendRemoteGroupStub {
    // A null child leaves the group as it is and returns the same instance.
    if (configurable == null) {
      return this
    }
    // The new stub shares groupInfo and gets a longer copy of the list, so the original keeps its
    // old children.
    return FrontendRemoteGroupStub(groupInfo, children + listOf(configurable))
  }

  override fun isModified(): Boolean = false

  override fun createComponent(): Nothing? = null
  override fun apply() {
  }

}
