/*
 * Base for contributors that take their presentation and toolbar actions from an IntelliJ
 * contributor given by a subclass in baseContributor. Picking an item does no local navigation; it
 * fires the item's data on the popup's signal. Disposing this contributor also disposes
 * baseContributor.
 */
package com.jetbrains.thinclient.goto_

import com.intellij.ide.actions.searcheverywhere.AbstractGotoSEContributor
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereToggleAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.GotoIdKey
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rdclient.gotoType.ProtocolNavigationItem
import com.jetbrains.rdclient.gotoType.ProtocolSearchEverywhereContributor

abstract class ProtocolSearchEverywhereContributorOverridingIdea(project: Project) : ProtocolSearchEverywhereContributor(project) {
  abstract val baseContributor: AbstractGotoSEContributor

  override fun getGroupName(): String = baseContributor.groupName

  override fun getSortWeight(): Int = baseContributor.sortWeight

  override fun showInFindResults(): Boolean = baseContributor.showInFindResults()

  override fun isShownInSeparateTab(): Boolean = baseContributor.isShownInSeparateTab

  override fun getSearchProviderId(): String = baseContributor.searchProviderId

  override fun getActions(onChanged: Runnable): List<AnAction> {
    val actions = baseContributor.getActions(onChanged)

    // single() throws unless the base returns exactly one SearchEverywhereToggleAction; that
    // action is kept in the inherited everywhereAction.
    everywhereAction = actions.filterIsInstance<SearchEverywhereToggleAction>().single()

    return actions
  }

  /**
   * Always returns true after firing the signal with the item's data.
   */
  override fun processSelectedItem(selected: ProtocolNavigationItem, modifiers: Int, searchText: String): Boolean {
    selected.searchPopup.itemExecutedSignal.fire(selected.searchItemData)

    return true
  }

  override val gotoKey: GotoKey get() = GotoIdKey(searchProviderId)

  /**
   * The parent is disposed first, then the base contributor.
   */
  override fun dispose() {
    super.dispose()

    Disposer.dispose(baseContributor)
  }
}
