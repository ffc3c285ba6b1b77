/*
 * Stack-trace counterpart of the default console filter. It uses the same provider lookup through
 * the backend solution and differs only in its StackTrace kind and progress text.
 */
package com.jetbrains.thinclient.filters

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.FilterProviderModel
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rdclient.filters.FrontendHeavyFilter
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

class ThinClientStackTraceFilter(project: Project): FrontendHeavyFilter(project, FilterKind.StackTrace) {
  /**
   * Null when the backend or its solution is not available for the project.
   */
  override fun getFilterProvider(): FilterProviderModel? = IdeBackend.tryGetInstance(project)?.solution?.filterProviderModel

  override val updateMessage: String
    get() = PlatformFrontendSplitBundle.message("filter.stack.trace.analysing.message")

}
