/*
 * Builds frontend usage views for find-usages results when any target is a FrontendUsageTarget or
 * any usage's element is a ProtocolNavigationItem, and returns null when neither is present. Both
 * createUsageView overloads do the same filtering, pick a project, construct a
 * FrontendUsageViewImpl and pass it to setUpUsageView, differing only in whether a ready callback
 * is passed on. setUpUsageView appends the non-protocol usages at once. When protocol usages
 * exist, it blocks under a modal progress to obtain a backend usages session id and attaches that
 * session to the view through FrontendUsageManagerHost.
 */
package com.jetbrains.rdclient.usages

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Factory
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.usages.Usage
import com.intellij.usages.UsageSearcher
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageViewPresentation
import com.intellij.usages.impl.UsageViewEx
import com.intellij.usages.impl.UsageViewFactoryWithCallbackOnReady
import com.intellij.usages.rules.PsiElementUsage
import com.jetbrains.rdclient.FrontendBundle
import com.jetbrains.rdclient.gotoType.ProtocolNavigationItem

open class FrontendUsageViewFactory : UsageViewFactoryWithCallbackOnReady {
  override fun createUsageView(targets: Array<UsageTarget>,
                               usages: Array<Usage>,
                               presentation: UsageViewPresentation,
                               usageSearcherFactory: Factory<out UsageSearcher>?): UsageViewEx? {
    val protocolTargets = targets.filterIsInstance<FrontendUsageTarget>()
    // Keeps only usages whose element is a ProtocolNavigationItem, using unwrapProtocolItem as a
    // predicate.
    val protocolUsages = usages.filter { unwrapProtocolItem(it) != null }
    if (protocolTargets.isEmpty() && protocolUsages.isEmpty()) return null

    // If there are no protocol targets, the guard above guarantees protocolUsages is non-empty, so
    // first() cannot throw. The cast also holds, because unwrapProtocolItem accepts only
    // PsiElementUsage.
    val project = protocolTargets.firstOrNull()?.project
                  ?: (protocolUsages.first() as PsiElementUsage).element.project
    val usageView = FrontendUsageViewImpl(project, presentation, targets, usageSearcherFactory)
    setUpUsageView(protocolUsages, usageView, usages, project, presentation)
    return usageView
  }

  override fun createUsageView(targets: Array<UsageTarget>,
                               usages: Array<Usage>,
                               presentation: UsageViewPresentation,
                               usageSearcherFactory: Factory<out UsageSearcher>?,
                               onReadyCallback: Runnable?): UsageViewEx? {
    val protocolTargets = targets.filterIsInstance<FrontendUsageTarget>()

    val protocolUsages = usages.filter { unwrapProtocolItem(it) != null }

    if (protocolTargets.isEmpty() && protocolUsages.isEmpty()) return null

    val project = protocolTargets.firstOrNull()?.project
                  ?: (protocolUsages.first() as PsiElementUsage).element.project

    val usageView = FrontendUsageViewImpl(project, presentation, targets, usageSearcherFactory)

    // The nullable Runnable is wrapped in a non-null lambda, so a null callback becomes a no-op.
    setUpUsageView(protocolUsages, usageView, usages, project, presentation, onViewReadyCallback = { onReadyCallback?.run() })

    return usageView
  }

  protected open fun setUpUsageView(protocolUsages: List<Usage>,
                                    usageView: FrontendUsageViewImpl,
                                    usages: Array<Usage>,
                                    project: Project,
                                    presentation: UsageViewPresentation,
                                    onViewReadyCallback: () -> Unit = {}) {
    if (protocolUsages.isNotEmpty()) {
      // Protocol usages are not appended here; the view gets only the usages whose element is not
      // a ProtocolNavigationItem.
      usageView.appendUsagesInBulk(usages.filter { unwrapProtocolItem(it) == null })

      val items = protocolUsages.mapNotNull { unwrapProtocolItem(it) }

      // Blocks under a modal progress until the backend returns the usages session id
      val usagesSessionId = runWithModalProgressBlocking(project, FrontendBundle.message("modal.progress.backend.usages.request")) {
        // Only the first item's popup model starts the session, with the presentation's search
        // string as the pattern. For example, three protocol usages still produce a single
        // request, made through items[0].
        items[0].searchPopup.createUsageSessionWithPattern.startSuspending(presentation.searchString)
      }

      // onViewReadyCallback goes to the session attachment, so in this branch it runs when the
      // manager host decides; the else branch invokes it directly.
      FrontendUsageManagerHost.getInstance(project).attachGotoResultsSessionToView(usagesSessionId, usageView, onViewReadyCallback)
    }
    else {
      // This branch is reached when the view was created only because of protocol targets. All
      // usages are appended, and the callback runs synchronously before returning.
      usageView.appendUsagesInBulk(usages.toList())
      onViewReadyCallback()
    }
  }

  /**
   * Returns the element only when the usage is a PsiElementUsage whose element is a
   * ProtocolNavigationItem, and null otherwise. This lets it serve both as a filter and as a
   * mapper.
   */
  protected fun unwrapProtocolItem(usage: Usage): ProtocolNavigationItem? {
    if (usage !is PsiElementUsage) return null
    val element = usage.element
    if (element !is ProtocolNavigationItem) return null
    return element
  }
}
