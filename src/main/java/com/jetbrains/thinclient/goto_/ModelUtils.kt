/*
 * Turns protocol models for scope choosers, scope checkboxes and filters into IntelliJ Search
 * Everywhere toolbar actions. The actions keep no state of their own beyond one cached scope
 * choice; they read and write the models' reactive properties (isEverywhere, selected), so user
 * changes go straight back into the model. Scope entries are converted once, when the chooser
 * action is built. Both scope actions check the permission host for the maximum access levels on
 * each update and decorate their presentation when those levels are not granted, and they allow
 * the everywhere toggle only under the same check.
 */
package com.jetbrains.thinclient.goto_

import com.intellij.ide.actions.searcheverywhere.CheckBoxSearchEverywhereToggleAction
import com.intellij.ide.actions.searcheverywhere.PersistentSearchEverywhereContributorFilter
import com.intellij.ide.actions.searcheverywhere.ScopeChooserAction
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereFiltersAction
import com.intellij.ide.util.scopeChooser.ScopeDescriptor
import com.intellij.ide.util.scopeChooser.ScopeSeparator
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.util.Processor
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.codeWithMe.model.FilterItemModel
import com.jetbrains.codeWithMe.model.FilterModel
import com.jetbrains.codeWithMe.model.ScopeCheckboxModel
import com.jetbrains.codeWithMe.model.ScopeChooserModel
import com.jetbrains.codeWithMe.model.ScopeChooserModelBase
import com.jetbrains.codeWithMe.model.ScopeDescriptorModel
import com.jetbrains.codeWithMe.model.ScopeDescriptorModelBase
import com.jetbrains.codeWithMe.model.ScopeSeparatorModel
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.platform.codeWithMe.permissions.AccessLevels
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.thinclient.goto_.ProtocolSearchEverywhereContributorFromModel.Companion.LOG
import com.jetbrains.thinclient.services.ThinClientPermissionHost
import com.jetbrains.thinclient.services.ThinClientPermissionInteractionManager

/**
 * Picks the action by the model's subtype; any other subtype is logged as a warning and yields
 * null, which callers skip.
 */
fun ScopeChooserModelBase.toAction(project: Project): AnAction? = when (this) {
  is ScopeChooserModel -> toAction(project)
  is ScopeCheckboxModel -> toAction(project)
  else -> {
    LOG.warn("unsupported scope chooser model: $this")
    null
  }
}

private fun ScopeCheckboxModel.toAction(project: Project): CheckBoxSearchEverywhereToggleAction =
  object : CheckBoxSearchEverywhereToggleAction(text) {
    // An unset property reads as false, so the checkbox starts unchecked.
    override fun isEverywhere(): Boolean = isEverywhere.valueOrDefault(false)

    override fun setEverywhere(everywhere: Boolean) {
      isEverywhere.set(everywhere)
    }

    override fun canToggleEverywhere(): Boolean =
      ThinClientPermissionHost.getInstance().areSatisfied(AccessRequirements.Listed(AccessLevels.maxValues))

    // super.update runs first so the no-access decoration is applied on top of the default
    // presentation.
    override fun update(e: AnActionEvent) {
      super.update(e)
      modifyIfNoAccess(e)
    }
  }

private fun ScopeChooserModel.toAction(project: Project): ScopeChooserAction {
  // Entries that fromModel cannot map come back as null and are dropped, so the popup lists only
  // descriptors and separators.
  val myScopes = scopes.mapNotNull { it.fromModel(project) }

  return object : ScopeChooserAction() {
    /**
     * Holds the descriptor picked in this action; while null, getSelectedScope falls back to the
     * model's selected value.
     */
    var mySelected: ProtocolScopeDescriptor? = null

    override fun isEverywhere(): Boolean = isEverywhere.valueOrDefault(false)

    override fun setEverywhere(everywhere: Boolean) {
      isEverywhere.set(everywhere)
      // Clearing the cache makes the next getSelectedScope read the model value again rather than
      // a choice made before the toggle.
      mySelected = null
    }

    override fun canToggleEverywhere(): Boolean =
      ThinClientPermissionHost.getInstance().areSatisfied(AccessRequirements.Listed(AccessLevels.maxValues))

    /**
     * Only a ProtocolScopeDescriptor carries a model to write back; anything else is logged and
     * the selection stays unchanged.
     */
    override fun onScopeSelected(o: ScopeDescriptor) {
      if (o is ProtocolScopeDescriptor) {
        mySelected = o
        selected.set(o.model)
      } else {
        LOG.error("$o selected, but it should be instance of ProtocolScopeDescriptor")
      }
    }

    /**
     * Resolves in order: the cached choice, then the model value converted into a new descriptor,
     * then, after logging an error, a descriptor with a null scope.
     */
    override fun getSelectedScope(): ScopeDescriptor =
      mySelected ?: (selected.valueOrNull?.fromModel(project) ?: run {
        LOG.error("can't get selected scope: model value = ${selected.valueOrNull}")

        ScopeDescriptor(null)
      })

    override fun onProjectScopeToggled() {
      // we always store selected scope in this.selected - do nothing here
    }

    /**
     * ContainerUtil.process stops at the first false returned by the processor and then returns
     * false.
     */
    override fun processScopes(processor: Processor<in ScopeDescriptor>): Boolean =
      ContainerUtil.process(myScopes, processor)

    override fun update(e: AnActionEvent) {
      super.update(e)
      modifyIfNoAccess(e)
    }
  }
}

/**
 * Separator models become ScopeSeparator rows; unknown subtypes yield null.
 */
private fun ScopeDescriptorModelBase.fromModel(project: Project): ScopeDescriptor? = when (this) {
  is ScopeDescriptorModel -> ProtocolScopeDescriptor(this, project)
  is ScopeSeparatorModel -> ScopeSeparator(name)
  else -> {
    LOG.warn("unsupported scope descriptor: $this")
    null
  }
}

/**
 * Visibility of each item is kept in the item's own selected property through
 * ProtocolVisibilityHolder; names and icons come from the item's text and icon models.
 */
fun FilterModel.toAction(): SearchEverywhereFiltersAction<FilterItemModel> = object : SearchEverywhereFiltersAction<FilterItemModel>(
  PersistentSearchEverywhereContributorFilter(
    /* filterElements = */ items,
    /* typeVisibilityStateHolder = */ ProtocolVisibilityHolder,
    /* elementPresentationNameFun = */ { it.text },
    /* elementPresentationIconFun = */ { it.icon?.fromModel() },
  ),
  /* rebuildAction = */ Runnable { },
) {}

/**
 * When the access levels are satisfied the presentation is left untouched.
 */
private fun modifyIfNoAccess(e: AnActionEvent) {
  if (!ThinClientPermissionHost.getInstance().areSatisfied(AccessRequirements.Listed(AccessLevels.maxValues))) {
    ThinClientPermissionInteractionManager.decorateActionPresentation(e.presentation, e.place)
  }
}
