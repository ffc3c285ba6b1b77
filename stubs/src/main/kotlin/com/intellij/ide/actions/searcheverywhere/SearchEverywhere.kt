// Stand-in for the host platform's Search Everywhere: weighted contributors, their factories (the
// descriptor's searchEverywhereContributor extensions), the toggles of the everywhere scope and
// filters, and the goto contributors of files, classes and symbols (in this host they find nothing
// of their own: the frontend's contributors take their tabs over).
package com.intellij.ide.actions.searcheverywhere

import com.intellij.ide.util.TypeVisibilityStateHolder
import com.intellij.ide.util.scopeChooser.ScopeDescriptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.Processor
import javax.swing.Icon
import javax.swing.JList
import javax.swing.ListCellRenderer

interface SearchEverywhereToggleAction {
  fun isEverywhere(): Boolean
  fun setEverywhere(everywhere: Boolean)
  fun canToggleEverywhere(): Boolean
}

/** An item found, with how well it matches. */
class FoundItemDescriptor<T>(val item: T, val weight: Int)

interface WeightedSearchEverywhereContributor<I> : SearchEverywhereContributor<I> {
  fun fetchWeightedElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in FoundItemDescriptor<I>>)

  override fun fetchElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in I>) =
    fetchWeightedElements(pattern, progressIndicator) { consumer.process(it.item) }
}

interface SearchEverywhereContributorFactory<I : Any> {
  fun createContributor(initEvent: AnActionEvent): SearchEverywhereContributor<I>

  fun isAvailable(project: Project?): Boolean = true
}

/** The "include non-project items" check box of a tab. */
abstract class CheckBoxSearchEverywhereToggleAction(text: String) : ToggleAction(text), SearchEverywhereToggleAction {
  override fun isSelected(e: AnActionEvent): Boolean = isEverywhere()

  override fun setSelected(e: AnActionEvent, state: Boolean) = setEverywhere(state)
}

/** The scope chooser of a tab: the scopes offered, the one chosen, and the everywhere toggle. */
abstract class ScopeChooserAction : AnAction(), SearchEverywhereToggleAction {
  abstract fun onScopeSelected(o: ScopeDescriptor)
  abstract fun getSelectedScope(): ScopeDescriptor
  abstract fun onProjectScopeToggled()
  abstract fun processScopes(processor: Processor<in ScopeDescriptor>): Boolean

  override fun actionPerformed(e: AnActionEvent) = setEverywhere(!isEverywhere())
}

/** Which kinds of items a tab shows: each element visible or not, by the holder. */
class PersistentSearchEverywhereContributorFilter<T>(
  val allElements: List<T>,
  private val typeVisibilityStateHolder: TypeVisibilityStateHolder<T>,
  val elementName: (T) -> String,
  val elementIcon: (T) -> Icon?,
) {
  fun isSelected(type: T): Boolean = typeVisibilityStateHolder.isVisible(type)

  fun setSelected(type: T, selected: Boolean) = typeVisibilityStateHolder.setVisible(type, selected)
}

/** The filter button of a tab; the rebuild action runs after the filter changed. */
open class SearchEverywhereFiltersAction<T>(val filter: PersistentSearchEverywhereContributorFilter<T>, private val rebuildAction: Runnable) : AnAction() {
  override fun actionPerformed(e: AnActionEvent) = rebuildAction.run()
}

/** The goto contributors of the host: their tab, weight and everywhere check box; the items are their subclasses'. */
abstract class AbstractGotoSEContributor(initEvent: AnActionEvent) : WeightedSearchEverywhereContributor<Any> {
  private var everywhere = false
  private val project: Project? = initEvent.project

  override fun getSearchProviderId(): String = javaClass.simpleName

  override fun showInFindResults(): Boolean = true

  override fun isShownInSeparateTab(): Boolean = true

  override fun getActions(onChanged: Runnable): List<AnAction> = listOf(object : CheckBoxSearchEverywhereToggleAction("Include non-project items") {
    override fun isEverywhere(): Boolean = everywhere
    override fun setEverywhere(everywhere: Boolean) {
      this@AbstractGotoSEContributor.everywhere = everywhere
      onChanged.run()
    }
    override fun canToggleEverywhere(): Boolean = project != null
  })

  override fun fetchWeightedElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in FoundItemDescriptor<Any>>) {}

  /**
   * Does not navigate and keeps the popup open, unlike the platform's goto contributors, which
   * open the chosen item and return true.
   */
  override fun processSelectedItem(selected: Any, modifiers: Int, searchText: String): Boolean = false

  override fun getElementsRenderer(): ListCellRenderer<in Any> = ListCellRenderer<Any> { _: JList<out Any>, value, _, _, _ -> javax.swing.JLabel(value.toString()) }
}

class FileSearchEverywhereContributor(initEvent: AnActionEvent) : AbstractGotoSEContributor(initEvent) {
  override fun getGroupName(): String = "Files"
  override fun getSortWeight(): Int = 200
}

class ClassSearchEverywhereContributor(initEvent: AnActionEvent) : AbstractGotoSEContributor(initEvent) {
  override fun getGroupName(): String = "Classes"
  override fun getSortWeight(): Int = 100
}

class SymbolSearchEverywhereContributor(initEvent: AnActionEvent) : AbstractGotoSEContributor(initEvent) {
  override fun getGroupName(): String = "Symbols"
  override fun getSortWeight(): Int = 300
}
