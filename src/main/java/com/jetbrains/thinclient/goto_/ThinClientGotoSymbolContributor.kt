package com.jetbrains.thinclient.goto_

import com.intellij.ide.actions.searcheverywhere.SymbolSearchEverywhereContributor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

/**
 * The Symbols tab of Search Everywhere: the host's tab, with the backend's symbols.
 */
internal class ThinClientGotoSymbolContributor(initEvent: AnActionEvent, project: Project) : ProtocolSearchEverywhereContributorOverridingIdea(project) {
  /**
   * The platform's Symbols contributor, made from the event that opened Search Everywhere.
   */
  override val baseContributor = SymbolSearchEverywhereContributor(initEvent)
}
