/*
 * A UsageViewImpl whose rerun and show-on-diagram actions fire signals on an RdFindUsagesSession.
 * That session is either set through setSession or taken from the first FrontendUsageTarget among
 * the targets. Each bulk append is also recorded in a map grouped by file, which doRerun clears.
 * The view's coroutine scope is a child of the scope held by a project-level service.
 */
package com.jetbrains.rdclient.usages

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Factory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.coroutines.childScope
import com.intellij.usages.Usage
import com.intellij.usages.UsageSearcher
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageView
import com.intellij.usages.UsageViewPresentation
import com.intellij.usages.impl.UsageViewImpl
import com.intellij.usages.rules.UsageInFile
import com.jetbrains.rd.ide.model.RdFindUsagesSession
import com.jetbrains.rd.util.reactive.fire
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

open class FrontendUsageViewImpl(project: Project,
                                 presentation: UsageViewPresentation,
                                 targets: Array<UsageTarget>, usageSearcherFactory: Factory<out UsageSearcher>?)
  : UsageViewImpl(project,
                  childScopeOf(project),
                  presentation, targets, usageSearcherFactory) {
  companion object {
    /**
     * The view's scope is a named child of the holder service's scope, so it is cancelled together
     * with that scope.
     */
    private fun childScopeOf(project: Project): CoroutineScope {
      val factoryHolder = project.service<FrontendUsageViewImplPopupFactoryCoroutineScopeHolder>()
      return factoryHolder.coroutineScope.childScope("UsageViewImpl")
    }
  }

  private var myExternallySetUsagesSession: RdFindUsagesSession? = null

  /**
   * A session set through setSession takes precedence over the one found on the targets.
   */
  private fun getUsagesSession() = myExternallySetUsagesSession
                                   ?: targets.filterIsInstance<FrontendUsageTarget>().firstOrNull()?.session

  fun setSession(session: RdFindUsagesSession) {
    myExternallySetUsagesSession = session
  }

  override fun isPreviewUsageActionEnabled() = true

  /**
   * Rerun is allowed if the session reports canReRun as true or the base view allows it. A missing
   * session or an unset value counts as false.
   */
  override fun canPerformReRun(): Boolean = (getUsagesSession()?.canReRun?.valueOrNull ?: false) || super.canPerformReRun()

  /**
   * Actions are matched by their toString text, so only an action whose string starts with that
   * prefix is dropped.
   */
  override fun createActions(): Array<AnAction> =
    super.createActions().filter { !it.toString().startsWith("Recent Find Usages") }.toTypedArray()

  fun getFileToUsageMap(): Map<VirtualFile?, List<Usage>> = getProtectedFileToUsageMap()

  @ApiStatus.Internal
  private val protectedFileToUsageMap: MutableMap<VirtualFile?, MutableList<Usage>> = mutableMapOf()

  protected fun getProtectedFileToUsageMap(): Map<VirtualFile?, List<Usage>> = protectedFileToUsageMap

  override fun appendUsagesInBulk(usages: Collection<Usage>): CompletableFuture<*> {
    // Usages that are not UsageInFile are grouped under the null key.
    fun Usage.getFile(): VirtualFile? {
      if (this is UsageInFile) {
        return file
      }
      return null
    }

    usages.forEach {
      protectedFileToUsageMap.getOrPut(it.getFile()) { mutableListOf() }.add(it)
    }
    return super.appendUsagesInBulk(usages)
  }

  override fun doReRun(): UsageView {
    // The map is cleared first; otherwise usages appended after the rerun would be added on top of
    // the earlier ones.
    protectedFileToUsageMap.clear()

    getUsagesSession()?.reRun?.let { it.fire() }
    // The base rerun runs only when the base view allows it. The same view instance is returned
    // either way.
    if (super.canPerformReRun()) super.doReRun()
    return this
  }

  fun showOnDiagram() {
    getUsagesSession()?.showOnDiagram?.let { it.fire() }
  }
}
