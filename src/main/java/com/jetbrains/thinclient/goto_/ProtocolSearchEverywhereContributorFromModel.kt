/*
 * Presents a host-described Search Everywhere contributor on the client. Its group name, sort
 * weight, tab and dumb-aware flags are all read from the model, and its toolbar actions are built
 * from the model's scope chooser, filter and other action entries by the converters in ModelUtils.
 */
package com.jetbrains.thinclient.goto_

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.codeWithMe.model.SearchEverywhereContributorModel
import com.jetbrains.rd.actions.fromModel
import com.jetbrains.rd.ide.model.GotoIdKey
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdclient.gotoType.ProtocolSearchEverywhereContributor

class ProtocolSearchEverywhereContributorFromModel(project: Project, val model: SearchEverywhereContributorModel, val id: String)
  : ProtocolSearchEverywhereContributor(project) {
  override val shouldAccessVfsWhenPresentingItems: Boolean = false

  override fun getGroupName(): String = model.groupName

  override fun getSortWeight(): Int = model.sortWeight

  override fun showInFindResults(): Boolean = model.showInFindResults

  /**
   * An unset value reads as false, so the contributor stays in the shared tab.
   */
  override fun isShownInSeparateTab(): Boolean = model.shownInSeparateTab.valueOrDefault(false)

  override fun getSearchProviderId(): String = id

  override fun getActions(onChanged: Runnable): List<AnAction> {
    // Every call adds one more subscription, each living as long as this contributor.
    model.onActionsChanged.advise(this.createLifetime()) { onChanged.run() }

    val actions = mutableListOf<AnAction>()

    // Actions are added as scope chooser, filter, then the rest; entries that cannot be converted
    // are skipped.
    model.scopeChooser.value?.toAction(project)?.let(actions::add)
    model.filter.value?.toAction()?.let(actions::add)
    model.otherActions.valueOrNull?.mapNotNullTo(actions) { it.fromModel() }

    return actions
  }

  /**
   * The key is built from the id given at construction.
   */
  override val gotoKey: GotoKey get() = GotoIdKey(searchProviderId)

  override fun isDumbAware(): Boolean = model.isDumbAware

  companion object {
    /**
     * Shared with ModelUtils for its conversion warnings and errors.
     */
    internal val LOG = Logger.getInstance(ProtocolSearchEverywhereContributorFromModel::class.java)
  }
}
