/*
 * Keeps per-project reconnection state, keyed by Rd project id, in an application service so that
 * it survives a project close and reopen. When a project with an Rd id starts closing, each
 * FrontendReconnectListener extension stores a value, and the listener-value pairs go into that
 * id's ProjectData. When a project starts up, the startup activity finds the same id and hands
 * each stored value back to its own listener on the EDT.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.platform.frontend.split.connection.FrontendReconnectListener
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.concurrentMapOf
import com.jetbrains.rd.util.getOrCreate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Service(Service.Level.APP)
class ThinClientReconnectionDataStorage {
  companion object {
    private val logger = thisLogger()

    /**
     * The values are typed Any? here and cast back to each listener's type on restore.
     */
    private val storedReconnectionDataKey = Key<List<Pair<FrontendReconnectListener<*>, Any?>>>("thin.client.project.reconnection.data")

    fun getInstance(): ThinClientReconnectionDataStorage {
      return service<ThinClientReconnectionDataStorage>()
    }
  }

  private val projectIdToDataMap: MutableMap<RdProjectId, ProjectData> = concurrentMapOf()

  class StoreDataForReconnectListener : ProjectCloseListener {
    override fun projectClosingBeforeSave(project: Project) {
      // Projects without an Rd id are skipped silently here, so storeDataForReconnect's error path
      // is not reached from this listener.
      project.getRdProjectId() ?: return
      // Storing runs without cancellation checks, so it completes even when the close happens in a
      // cancelled context.
      Cancellation.executeInNonCancelableSection<Unit, Exception> {
        getInstance().storeDataForReconnect(project)
      }
    }
  }

  fun getOrCreateProjectDataForId(id: RdProjectId): ProjectData {
    return projectIdToDataMap.getOrCreate(id) { ProjectData() }
  }

  fun tryGetProjectDataForId(id: RdProjectId): ProjectData? {
    return projectIdToDataMap[id]
  }

  fun storeDataForReconnect(project: Project) {
    val uniqueId = project.getRdProjectId()
    if (uniqueId == null) {
      logger.error("There is no unique id for project: $project. can save data for reconnection")
      return
    }

    val projectData = getOrCreateProjectDataForId(uniqueId)
    // runAndLogException logs a listener's exception and yields null, which mapNotNull drops, so
    // one failing listener does not stop the others.
    val storedData = FrontendReconnectListener.EP_NAME.extensions.mapNotNull { listener ->
      logger.runAndLogException {
        listener to listener.storeData(project)
      }
    }

    // Replaces any list stored earlier for this id.
    projectData.putUserData(storedReconnectionDataKey, storedData)
  }

  suspend fun restoreDataAfterReconnect(project: Project) {
    val id = project.getRdProjectId()
    if (id == null) {
      logger.error("unique id is not set for project: $project")
      return
    }

    val projectData = getOrCreateProjectDataForId(id)
    // Nothing was stored, as on a first open, so there is nothing to apply; the lookup above has
    // still created an empty entry.
    val reconnectedData = projectData.getUserData(storedReconnectionDataKey) ?: return
    withContext(Dispatchers.EDT) {
      reconnectedData.forEach { (listener, data) ->
        @Suppress("UNCHECKED_CAST") val typedListener = listener as FrontendReconnectListener<Any?>
        typedListener.applyData(project, data)
      }
    }
  }

  class RestoreDataStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
      getInstance().restoreDataAfterReconnect(project)
    }
  }
}

class ProjectData : UserDataHolderBase()
