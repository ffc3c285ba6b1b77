/*
 * Frontend endpoint of the settings storage, available as both an application and a project
 * service. It reports remote development unless the process is confirmed to be a controller. It
 * treats its endpoint as connected from the start. On binding, it also marks its project as ready
 * in the model. Unbinding replaces the model with a fresh, uncompleted deferred.
 */
package com.jetbrains.thinclient.settings

import com.intellij.ide.settings.RemoteSettingInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.addUnique
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.APP, Service.Level.PROJECT)
internal class FrontendSettingsStorageService @JvmOverloads constructor(
  project: Project? = null,
  coroutineScope: CoroutineScope
) : RdSettingsStorageService(project, coroutineScope, RemoteSettingInfo.Endpoint.Frontend) {

  override val isRemoteDev: Boolean
    get() {
      return try {
        FrontendProcessInfo.isController()
      }
      catch (t: Throwable) {
        // if the process kind cannot be determined, treat it as remote development
        true
      }
    }

  /**
   * Created already completed with Unit, so code awaiting the endpoint connection continues at
   * once.
   */
  override val endpointConnected = CompletableDeferred<Unit>(Unit)

  override suspend fun bindWithModel(settingsModel: SettingsModel) {
    super.bindWithModel(settingsModel)
    project?.let { settingsModel.projectIsReady.addUnique(serviceLifetime, it.getRdProjectId(), true) }
  }

  internal fun unbindFromModel() {
    model.set(CompletableDeferred())
  }
}
