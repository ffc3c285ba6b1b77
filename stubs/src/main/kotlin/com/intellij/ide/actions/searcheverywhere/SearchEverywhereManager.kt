// Stand-in for the host platform's Search Everywhere popup (headless): opened on a tab, it makes the
// contributors of the descriptor's factories; typing a pattern asks the tab's contributors for items
// on a pooled thread and keeps them, best match first; the items can be chosen, or shown as usages
// in the Find tool window.
package com.intellij.ide.actions.searcheverywhere

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.actions.SearchEverywhereAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageInfo
import com.intellij.usages.Usage
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageViewManager
import com.intellij.usages.UsageViewPresentation
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JPanel

@Service(Service.Level.PROJECT)
class SearchEverywhereManager(private val project: Project) {
  /** The popup shown now, if any. */
  @Volatile
  var currentPopup: SearchEverywhereUI? = null
    private set

  /** Opens the popup on the tab of the contributor id (null: all tabs). */
  fun show(tabId: String?, initEvent: AnActionEvent): SearchEverywhereUI {
    currentPopup?.cancel()
    val contributors = SearchEverywhereContributor.EP_NAME.extensionList
      .filter { it.isAvailable(project) }
      .map { it.createContributor(initEvent) }
    return SearchEverywhereUI(project, tabId, contributors) { currentPopup = null }.also { popup ->
      currentPopup = popup
      project.putUserData(SearchEverywhereAction.SEARCH_EVERYWHERE_POPUP, mapOf(ClientId.current to popup))
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): SearchEverywhereManager = project.service()
  }
}

class SearchEverywhereUI internal constructor(
  private val project: Project,
  private val tabId: String?,
  val contributors: List<SearchEverywhereContributor<*>>,
  private val onClosed: () -> Unit,
) : JBPopup, com.intellij.openapi.Disposable {
  override val content = JPanel()

  /** The items found for the last pattern, with their contributors, best match first. */
  val foundItems: MutableList<Pair<SearchEverywhereContributor<*>, FoundItemDescriptor<*>>> = CopyOnWriteArrayList()

  @Volatile
  var isSearching: Boolean = false
    private set

  @Volatile
  var pattern: String = ""
    private set

  private val searched: List<SearchEverywhereContributor<*>> get() = contributors.filter { tabId == null || it.getSearchProviderId() == tabId }

  /** Searches for the pattern, as typing it does. */
  fun search(pattern: String) {
    this.pattern = pattern
    foundItems.clear()
    isSearching = true
    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        for (contributor in searched) collect(contributor, pattern)
        foundItems.sortByDescending { it.second.weight }
      }
      finally {
        isSearching = false
      }
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun <I> collect(contributor: SearchEverywhereContributor<I>, pattern: String) {
    val indicator = EmptyProgressIndicator()
    if (contributor is WeightedSearchEverywhereContributor<I>) {
      contributor.fetchWeightedElements(pattern, indicator) { foundItems.add(contributor to it); true }
    }
    else {
      contributor.fetchElements(pattern, indicator) { foundItems.add(contributor to FoundItemDescriptor(it, 0)); true }
    }
  }

  /** Chooses the item (Enter): its contributor handles it; the popup closes when it says so. */
  @Suppress("UNCHECKED_CAST")
  fun select(index: Int) {
    // The modifiers passed are always 0 here; the platform passes those of the key or click that
    // chose the item.
    val (contributor, descriptor) = foundItems[index]
    if ((contributor as SearchEverywhereContributor<Any?>).processSelectedItem(descriptor.item, 0, pattern)) cancel()
  }

  /** Shows the items found in a tab of the Find tool window (those that are PSI elements). */
  fun showInFindWindow() {
    val usages = foundItems.mapNotNull { it.second.item as? PsiElement }.map { UsageInfo2UsageAdapter(UsageInfo(it)) }
    val presentation = UsageViewPresentation().apply {
      searchString = pattern
      tabText = "'$pattern'"
    }
    UsageViewManager.getInstance(project).showUsages(emptyArray<UsageTarget>(), usages.toTypedArray<Usage>(), presentation)
    cancel()
  }

  override fun cancel() = Disposer.dispose(this)

  override fun dispose() {
    contributors.forEach { Disposer.dispose(it) }
    onClosed()
  }
}
