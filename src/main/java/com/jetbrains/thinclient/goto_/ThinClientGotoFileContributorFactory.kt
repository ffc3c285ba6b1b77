/*
 * Factory that Search Everywhere calls to build the thin client's file contributor from the
 * triggering action event.
 */
package com.jetbrains.thinclient.goto_

import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributor
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributorFactory
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rdclient.gotoType.ProtocolNavigationItem

internal class ThinClientGotoFileContributorFactory : SearchEverywhereContributorFactory<ProtocolNavigationItem> {
  override fun createContributor(initEvent: AnActionEvent): SearchEverywhereContributor<ProtocolNavigationItem> {
    // The event must carry a project, or the non-null assertion throws here.
    return ThinClientGotoFileContributor(initEvent, initEvent.project!!)
  }
}
