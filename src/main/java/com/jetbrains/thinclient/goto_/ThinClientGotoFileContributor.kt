package com.jetbrains.thinclient.goto_

import com.intellij.ide.actions.searcheverywhere.FileSearchEverywhereContributor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

/**
 * The Files tab of Search Everywhere: the host's tab, with the backend's files, found by their names.
 */
internal class ThinClientGotoFileContributor(initEvent: AnActionEvent, project: Project) : ProtocolSearchEverywhereContributorOverridingIdea(project) {
  /**
   * The platform's Files contributor, made from the event that opened Search Everywhere.
   */
  override val baseContributor = FileSearchEverywhereContributor(initEvent)
}
