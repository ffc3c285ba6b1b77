// Stand-in for the protocol model of the backend's settings pages shown in the client's Settings: per
// project (or none), a session lists the backend's pages and groups; each page the client opens gets
// a model through which its content, modified state, apply and reset go.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

data class ConfigurableInfo(
  val id: String,
  val displayName: String,
  val parentId: String?,
  val weight: Int,
  val projectId: RdProjectId?,
  val className: String,
  val description: String?,
  val isTopComponentProvider: Boolean,
)

data class ConfigurableGroupInfo(val id: String, val parentId: String?, val weight: Int, val displayName: String, val description: String)

data class RemoteSettingsSessionKey(val projectId: RdProjectId?)

sealed class ConfigurableComponentContent

class BeControlConfigurableComponentContent(val beControl: BeControl) : ConfigurableComponentContent()

/** The page has no content of its own: the client shows its default. */
object EmptyConfigurableComponentContent : ConfigurableComponentContent()

/** The client asks for a page's content; the backend gives it. */
class ConfigurableComponent {
  val content = OptProperty<ConfigurableComponentContent>()
}

class TopComponentControllerModel {
  val topLeftComponent = Property<BeControl?>(null)
  val showProgress = Signal<Boolean>()
  val showProject = Signal<Boolean>()
}

class TopComponentModel {
  val topComponent = OptProperty<BeControl>()
  val topComponentControllerModel = OptProperty<TopComponentControllerModel>()
}

/** One open page: the client asks for its parts; the backend tells whether it is modified and applies or resets it. */
class ConfigurableModel(val id: String) {
  val contentComponent = Property<ConfigurableComponent?>(null)
  val topComponentModel = Property<TopComponentModel?>(null)
  val isModified = Property(false)
  val checkIsModified = Signal<Unit>()
  val apply = Signal<Unit>()
  val reset = Signal<Unit>()
}

class RemoteSettingsSession(val allHostSettings: List<ConfigurableInfo>, val groupInfos: List<ConfigurableGroupInfo>) {
  val configurablesModels = ViewableMap<String, ConfigurableModel>()
  val plannedToDispose = Property(false)
  val canBeDisposed = Property(false)
  val navigate = Signal<String>()
  val updateSpotlights = Signal<String?>()
  val show = Signal<Unit>()
  val apply = Signal<Unit>()
  val cancel = Signal<Unit>()
}

class RemoteSettingsModel {
  val remoteSettingsSessions = ViewableMap<RemoteSettingsSessionKey, RemoteSettingsSession>()
}

val IProtocol.remoteSettingsModel: RemoteSettingsModel get() = getOrCreateExtension(RemoteSettingsModel::class, ::RemoteSettingsModel)
