// Stand-in for the protocol model by which the client and the backend keep their language plugins
// in step: each side asks the other whether a plugin is installed, asks it to install, uninstall or
// disable one, and tells when it installed or uninstalled one itself.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

class LanguagePluginsSyncModel {
  val isPluginInstalledOnBackend = RdCall<String, Boolean>()
  val isPluginInstalledOnClient = RdCall<String, Boolean>()
  val installOnBackend = RdCall<String, Boolean>()
  val uninstallOnBackend = RdCall<String, Boolean>()
  val disableOnBackend = RdCall<String, Boolean>()
  val installOnBackendFinished = Signal<String>()
  val uninstallOnBackendFinished = Signal<String>()
}

val IProtocol.languagePluginsSyncModel: LanguagePluginsSyncModel get() = getOrCreateExtension(LanguagePluginsSyncModel::class, ::LanguagePluginsSyncModel)
