/*
 * A goto contributor that returns no names and no items, so any lookup through it finds nothing.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.navigation.ChooseByNameContributor
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.project.Project

internal class DummyGotoContributor : ChooseByNameContributor {
  override fun getNames(project: Project?, includeNonProjectItems: Boolean): Array<String> = emptyArray()

  override fun getItemsByName(name: String?, pattern: String?, project: Project?, includeNonProjectItems: Boolean): Array<NavigationItem> = emptyArray()
}
