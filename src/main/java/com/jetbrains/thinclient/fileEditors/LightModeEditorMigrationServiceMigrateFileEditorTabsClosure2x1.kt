/*
 * Suspend function object that, run in a coroutine scope, passes each editor window of the
 * service's file editor manager to migrateEditorWindow. All windows share one set of documents
 * that are made read-only for the time being.
 */
package com.jetbrains.thinclient.fileEditors

import com.intellij.openapi.application.UiWithModelAccess
import com.intellij.openapi.editor.Document
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Launches a migration of every editor window, each in its own coroutine on the UI dispatcher
internal class LightModeEditorMigrationServiceMigrateFileEditorTabsClosure2x1(
  private val service: LightModeEditorMigrationService,
  private val tempReadOnlyDocuments: MutableSet<Document>,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    service.fileEditorManager.windows.forEach { window ->
      scope.launch(Dispatchers.UiWithModelAccess) {
        try {
          service.migrateEditorWindow(window, tempReadOnlyDocuments)
        } catch (e: Exception) {
          LightModeEditorMigrationService.LOG.error("Failed to migrate editor window: $window", e)
        }
      }
    }
  }
}
