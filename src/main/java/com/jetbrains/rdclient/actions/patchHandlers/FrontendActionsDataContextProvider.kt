/*
 * Builds the data context for a frontend action started at a component. The component's usual
 * context from DataManager becomes the parent of a SimpleDataContext builder, and the project
 * entry may be overridden. Every registered extension of this abstract class then receives the
 * same builder and adds its own entries, in extension-list order, before the context is built.
 */
package com.jetbrains.rdclient.actions.patchHandlers

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ActionTimestampSetModel

import java.awt.Component

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class FrontendActionsDataContextProvider {

  /**
   * Implementations add entries to dataContextBuilder rather than return a context. project is the
   * editor's project or null, and timestampSetModel may be null.
   */
  abstract fun provideDataContext(session: ClientAppSession,
                                  actionId: String,
                                  component: Component,
                                  project: Project?,
                                  dataContextBuilder: SimpleDataContext.Builder,
                                  timestampSetModel: ActionTimestampSetModel?)

  companion object {

    // Providers are registered under this name, and getDataContext reads the current extension
    // list on every call.
    val EP_NAME = ExtensionPointName.create<FrontendActionsDataContextProvider>("com.intellij.rdclient.actionsDataContextProvider")

    fun getDataContext(session: ClientAppSession, actionId: String, component: Component, timestampSetModel: ActionTimestampSetModel?): DataContext {
      val defaultDataContext = DataManager.getInstance().getDataContext(component)

      val dataContextBuilder = SimpleDataContext
        .builder()
        .setParent(defaultDataContext)

      // The editor's project overrides the component's project when the two differ
      val editor = defaultDataContext.getData(CommonDataKeys.EDITOR)
      val project = editor?.project
      // With no editor, project is null. A component context that has a project then differs, so
      // null is added for PROJECT, and every provider also receives null.
      if (defaultDataContext.getData(CommonDataKeys.PROJECT) != project) {
        dataContextBuilder.add(CommonDataKeys.PROJECT, project)
      }

      EP_NAME.extensionList.forEach {
        it.provideDataContext(session, actionId, component, project, dataContextBuilder, timestampSetModel)
      }
      return dataContextBuilder.build()
    }
  }
}
