/*
 * Supplies the console with a single default filter: a FrontendHeavyFilter of the Console kind
 * whose provider model is found through the backend's solution. It also carries a localized
 * progress text shown while the filter works.
 */
package com.jetbrains.thinclient.filters

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.FilterProviderModel
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rdclient.filters.FrontendHeavyFilter
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

class ThinClientConsoleFilterProvider: ConsoleFilterProvider {

  override fun getDefaultFilters(project: Project): Array<out Filter?> {
    return arrayOf(ThinClientDefaultFilter(project = project))
  }

  class ThinClientDefaultFilter(project: Project): FrontendHeavyFilter(project, FilterKind.Console) {
    /**
     * Null when the project has no IdeBackend instance or that backend has no solution, so callers
     * must cope with an absent provider.
     */
    override fun getFilterProvider(): FilterProviderModel? = IdeBackend.tryGetInstance(project)?.solution?.filterProviderModel

    /**
     * Read from the bundle on every access, not cached.
     */
    override val updateMessage: String
      get() = PlatformFrontendSplitBundle.message("filter.default.analysing.message")
  }
}
