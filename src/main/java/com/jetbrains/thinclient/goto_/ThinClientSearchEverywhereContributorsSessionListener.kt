/*
 * Mirrors the Search Everywhere contributors listed in the protocol model as local contributor
 * factory extensions. When a project session starts, each entry in the model's contributors map is
 * registered as a factory for as long as that entry lives. Each factory builds a contributor from
 * its model entry. A factory reports itself available only when two things hold: the model's
 * availability flag is set, and no other kind of factory already provides a contributor with the
 * same search provider id.
 */
package com.jetbrains.thinclient.goto_

import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributor
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributorFactory
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.codeWithMe.model.SearchEverywhereContributorModel
import com.jetbrains.codeWithMe.model.searchEverywhereModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rdclient.gotoType.ProtocolNavigationItem

class ThinClientSearchEverywhereContributorsSessionListener : ClientSessionListener {
  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    val searchEverywhereContributorModel = session.protocolModel.searchEverywhereModel
    // The callback runs for each map entry with a lifetime bound to that entry, so removing the
    // entry ends the lifetime.
    searchEverywhereContributorModel.contributors.view(lifetime) { lt, event ->
      registerNewContributor(session.project, event.key, event.value, lt)
    }
  }

  private fun registerNewContributor(project: Project, id: String, model: SearchEverywhereContributorModel, lifetime: Lifetime) {
    SearchEverywhereContributor.EP_NAME.point.registerExtension(
      MyFactory(project, id, model),
      lifetime.createNestedDisposable()
    )
  }

  private class MyFactory(
    private val project: Project,
    private val id: String,
    private val model: SearchEverywhereContributorModel,
  ) : SearchEverywhereContributorFactory<ProtocolNavigationItem> {
    override fun createContributor(initEvent: AnActionEvent): SearchEverywhereContributor<ProtocolNavigationItem> {
      return ProtocolSearchEverywhereContributorFromModel(project, model, id)
    }

    override fun isAvailable(project: Project?): Boolean {
      if (project == null) return false

      // Finds any factory of another kind that is available for the project and whose contributor
      // uses the same search provider id.
      val alreadyDefinedContributorWithSameId = SearchEverywhereContributor.EP_NAME.findFirstSafe { factory ->
        if (factory !is MyFactory && factory.isAvailable(project)) {
          // A contributor is built only to read its id, and it is disposed right after.
          val contributor = factory.createContributor(createActionEvent(project))
          val matchId = contributor.searchProviderId == id
          Disposer.dispose(contributor)
          matchId
        }
        else {
          false
        }
      }

      if (alreadyDefinedContributorWithSameId == null) {
        // With no local duplicate, availability follows the model's flag, which counts as false
        // while the property holds no value.
        return model.isAvailable.valueOrDefault(false)
      }
      else {
        return false
      }
    }
  }

  companion object {
    private fun createActionEvent(project: Project): AnActionEvent {
      // Synthetic event with an empty place and no presentation, whose data context answers only
      // the project key and returns null for every other key.
      return AnActionEvent.createFromDataContext("", null) {
        if (CommonDataKeys.PROJECT.`is`(it)) {
          project
        }
        else null
      }
    }
  }
}
