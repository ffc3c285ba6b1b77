// Stand-in for the host platform's save-and-sync: a save tells the listeners (topic
// SaveAndSyncHandlerListener) first, then saves all documents.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

interface SaveAndSyncHandlerListener {
  suspend fun beforeRefresh() {}
  suspend fun beforeSave(task: SaveAndSyncHandler.SaveTask, forceExecuteImmediately: Boolean) {}

  companion object {
    @JvmField
    val TOPIC = Topic(SaveAndSyncHandlerListener::class.java)
  }
}

abstract class SaveAndSyncHandler {
  /** What to save: the project's settings (all projects when null), all settings when [forceSavingAllSettings]. */
  data class SaveTask(val project: Project? = null, val forceSavingAllSettings: Boolean = false)

  /** Saves on the UI thread, at once when [forceExecuteImmediately], else soon. */
  abstract fun scheduleSave(task: SaveTask, forceExecuteImmediately: Boolean = false)

  companion object {
    @JvmStatic
    fun getInstance(): SaveAndSyncHandler = service()
  }
}

class SaveAndSyncHandlerImpl : SaveAndSyncHandler() {
  override fun scheduleSave(task: SaveTask, forceExecuteImmediately: Boolean) {
    // Only documents are saved here, whatever the task says; the platform's handler also saves the
    // settings the task names.
    val app = ApplicationManager.getApplication()
    (app as ComponentManagerEx).coroutineScope.launch(Dispatchers.EDT) {
      app.messageBus.syncPublisher(SaveAndSyncHandlerListener.TOPIC).beforeSave(task, forceExecuteImmediately)
      FileDocumentManager.getInstance().saveAllDocuments()
    }
  }
}
