// Stand-in for the protocol models of the Search Everywhere tabs a backend defines: each contributor
// model, by id, with its group, weight, availability, scope chooser, filter and other actions.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

class SearchEverywhereModel {
  val contributors = ViewableMap<String, SearchEverywhereContributorModel>()
}

val Solution.searchEverywhereModel: SearchEverywhereModel get() = getOrCreateExtension(SearchEverywhereModel::class, ::SearchEverywhereModel)

class SearchEverywhereContributorModel(
  val groupName: String,
  val sortWeight: Int,
  val showInFindResults: Boolean,
  val isDumbAware: Boolean,
) {
  val isAvailable = OptProperty<Boolean>()
  val shownInSeparateTab = OptProperty<Boolean>()
  val scopeChooser = Property<ScopeChooserModelBase?>(null)
  val filter = Property<FilterModel?>(null)
  val otherActions = OptProperty<List<ActionRegistrationModel>>()
  val onActionsChanged = Signal<Unit>()
}

abstract class ScopeChooserModelBase

/** A chooser of the scope to search in; [isEverywhere] searches libraries too. */
class ScopeChooserModel(val scopes: List<ScopeDescriptorModelBase>) : ScopeChooserModelBase() {
  val isEverywhere = OptProperty<Boolean>()
  val selected = OptProperty<ScopeDescriptorModel>()
}

/** A check box that makes the search go everywhere (libraries too). */
class ScopeCheckboxModel(val text: String) : ScopeChooserModelBase() {
  val isEverywhere = OptProperty<Boolean>()
}

abstract class ScopeDescriptorModelBase

data class ScopeDescriptorModel(val name: String, val color: RdColor? = null, val icon: IconModel? = null) : ScopeDescriptorModelBase()

data class ScopeSeparatorModel(val name: String) : ScopeDescriptorModelBase()

class FilterModel(val items: List<FilterItemModel>)

class FilterItemModel(val text: String, val icon: IconModel? = null) {
  val selected = OptProperty<Boolean>()
}
