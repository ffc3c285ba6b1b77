// Stand-in for the host platform's usage view: it holds the usages appended to it (no tree is painted),
// groups each by the active rules of the grouping rule providers, offers the providers' grouping
// actions, and re-runs its search when it has a searcher.
package com.intellij.usages.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Factory
import com.intellij.openapi.util.Key
import com.intellij.usages.Usage
import com.intellij.usages.UsageGroup
import com.intellij.usages.UsageSearcher
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageView
import com.intellij.usages.UsageViewPresentation
import com.intellij.usages.UsageViewSettings
import com.intellij.usages.rules.UsageGroupingRuleProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

interface UsageViewEx : UsageView {
  fun appendUsagesInBulk(usages: Collection<Usage>): CompletableFuture<*>
  fun removeUsagesBulk(usages: Collection<Usage>)
  fun waitForUpdateRequestsCompletion()
  fun searchFinished()
  fun addPerformOperationAction(processRunnable: Runnable, commandName: String, cannotMakeString: String, shortDescription: String, checkReadOnlyStatus: Boolean)
}

interface UsageViewFactory {
  fun createUsageView(targets: Array<UsageTarget>, usages: Array<Usage>, presentation: UsageViewPresentation, usageSearcherFactory: Factory<out UsageSearcher>?): UsageViewEx?
}

interface UsageViewFactoryWithCallbackOnReady : UsageViewFactory {
  fun createUsageView(targets: Array<UsageTarget>, usages: Array<Usage>, presentation: UsageViewPresentation, usageSearcherFactory: Factory<out UsageSearcher>?, onReadyCallback: Runnable?): UsageViewEx?
}

object UsagePreviewPanel {
  /** Set on an element whose name range the preview must not look for in the text. */
  @JvmField
  val DO_NOT_ADJUST_NAME_RANGE = Key<Boolean>("UsagePreviewPanel.DO_NOT_ADJUST_NAME_RANGE")
}

open class UsageViewImpl(
  val project: Project,
  private val coroutineScope: CoroutineScope,
  val presentation: UsageViewPresentation,
  val targets: Array<UsageTarget>,
  private val usageSearcherFactory: Factory<out UsageSearcher>?,
) : UsageViewEx {
  private val myUsages = CopyOnWriteArrayList<Usage>()
  private var disposed = false
  private var searchInProgress = true

  /** The operations the view offers as buttons (e.g. a refactoring's "Do Refactor"): their command names and runnables. */
  val performOperations: MutableMap<String, Runnable> = LinkedHashMap()

  val usages: List<Usage> get() = myUsages.toList()

  override val usagesCount: Int get() = myUsages.size

  /**
   * The usages are in the view before this returns, so the future is already done; the platform's
   * view adds them in the background.
   */
  override fun appendUsagesInBulk(usages: Collection<Usage>): CompletableFuture<*> {
    myUsages.addAll(usages)
    return CompletableFuture.completedFuture(null)
  }

  override fun removeUsagesBulk(usages: Collection<Usage>) {
    myUsages.removeAll(usages.toSet())
  }

  override fun waitForUpdateRequestsCompletion() {}

  override fun searchFinished() {
    searchInProgress = false
  }

  fun isSearchInProgress(): Boolean = searchInProgress

  fun setSearchInProgress(searchInProgress: Boolean) {
    this.searchInProgress = searchInProgress
  }

  /**
   * Only the runnable is kept, by command name; the other arguments are ignored here, unlike the
   * platform, which builds a button from them.
   */
  override fun addPerformOperationAction(processRunnable: Runnable, commandName: String, cannotMakeString: String, shortDescription: String, checkReadOnlyStatus: Boolean) {
    performOperations[commandName] = processRunnable
  }

  fun isDisposed(): Boolean = disposed

  open fun isPreviewUsageActionEnabled(): Boolean = false

  open fun canPerformReRun(): Boolean = usageSearcherFactory != null

  /** Searches again: the usages go, and those the searcher finds now come in. */
  open fun doReRun(): UsageView {
    val searcher = usageSearcherFactory?.create() ?: return this
    myUsages.clear()
    searchInProgress = true
    searcher.generate { usage -> myUsages.add(usage) }
    searchInProgress = false
    return this
  }

  /** The actions of the view's toolbar: the grouping actions of the providers. */
  protected open fun createActions(): Array<AnAction> = PROVIDERS.extensionList.flatMap { it.createGroupingActions(this).toList() }.toTypedArray()

  /** The view's toolbar actions as it shows them. */
  fun getToolbarActions(): List<AnAction> = createActions().toList()

  /** Selects the first usage (the selection is not kept: nothing is painted). */
  fun select() {}

  /** The groups of the usage, outermost first, by the active rules of the providers. */
  fun getGroups(usage: Usage): List<UsageGroup> = PROVIDERS.extensionList
    .flatMap { it.getActiveRules(project, UsageViewSettings.getInstance(), presentation).toList() }
    .flatMap { it.getParentGroupsFor(usage, targets) }

  override fun dispose() {
    disposed = true
    coroutineScope.cancel()
  }

  companion object {
    private val PROVIDERS = ExtensionPointName<UsageGroupingRuleProvider>("com.intellij.usageGroupingRuleProvider")
  }
}
