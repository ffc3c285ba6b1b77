// Stand-in for the remote-development platform's settings sync: a settings controller of each side
// (application and projects), backed by a storage service that is bound to the protocol's settings
// model while a session lasts; and the settings-sync helper, which tells about a side's settings
// components.
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.ide.settings.RemoteSettingInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.project.Project
import com.intellij.platform.settings.DelegatedSettingsController
import com.intellij.serviceContainer.ComponentManagerImpl
import com.jetbrains.rd.ide.model.HelperSettingsInfo
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import java.util.concurrent.atomic.AtomicReference

abstract class RdSettingsController(protected val project: Project?) : DelegatedSettingsController {
  /** The container of the settings: the project, or the application. */
  protected val componentManager: ComponentManager get() = project ?: ApplicationManager.getApplication()

  abstract fun getStorageService(): RdSettingsStorageService

  abstract fun createProjectController(project: Project): DelegatedSettingsController
}

abstract class RdSettingsStorageService(val project: Project?, protected val coroutineScope: CoroutineScope, val endpoint: RemoteSettingInfo.Endpoint) : LifetimedService() {
  abstract val isRemoteDev: Boolean

  /** Completes once the other side's endpoint is there. */
  abstract val endpointConnected: Deferred<Unit>

  /** The settings model this side is bound to; it completes on binding. */
  val model = AtomicReference(CompletableDeferred<SettingsModel>())

  open suspend fun bindWithModel(settingsModel: SettingsModel) {
    model.get().complete(settingsModel)
  }
}

object RdSettingsSyncHelper {
  /**
   * The settings components of the application and of the project whose name or class is the one
   * given, among the services created so far: how each is made, stored and shared.
   */
  fun collectSettingsInfo(project: Project, name: String): Pair<List<HelperSettingsInfo>, List<HelperSettingsInfo>> {
    fun infos(container: ComponentManager): List<HelperSettingsInfo> =
      (container as? ComponentManagerImpl)?.createdServices().orEmpty().filterIsInstance<PersistentStateComponent<*>>().mapNotNull { component ->
        val type = component.javaClass
        val state = type.getAnnotation(State::class.java)
        if (state?.name != name && type.name != name && type.simpleName != name) return@mapNotNull null
        HelperSettingsInfo(
          name = state?.name ?: type.simpleName,
          implementationClassName = type.name,
          isPersistentStateComponent = true,
          isNoStateLoadedDefined = type.declaredMethods.any { it.name == "noStateLoaded" },
          providerClassName = null,
          providerHasFieldKeys = false,
          allProviderKeys = emptyList(),
          syncMode = null,
          isRegisteredAsSettings = false,
          isPerClientService = false,
          isPerClientState = false,
          pluginId = com.intellij.ide.plugins.PluginManager.getPluginByClass(type)?.pluginId?.idString,
          pluginIdMapping = null,
        )
      }
    return infos(ApplicationManager.getApplication()) to infos(project)
  }
}
