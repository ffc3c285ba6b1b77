package com.jetbrains.thinclient.goto_

import com.intellij.ide.actions.searcheverywhere.ClassSearchEverywhereContributor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

/**
 * The Classs tab of Search Everywhere: the host's tab, with the backend's classes.
 */
internal class ThinClientGotoClassContributor(initEvent: AnActionEvent, project: Project) : ProtocolSearchEverywhereContributorOverridingIdea(project) {
  /**
   * The platform's Classes contributor, made from the event that opened Search Everywhere.
   */
  override val baseContributor = ClassSearchEverywhereContributor(initEvent)
}
