/*
 * Walks the shared language pack list and posts an informational notification to the manager's
 * project for each pack that the client lacks but the backend reports as installed. It keeps no
 * state of its own and only reads from the manager and the plugin core.
 */
package com.jetbrains.thinclient.pluginsSync

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.extensions.PluginId
import com.jetbrains.rd.platform.codeWithMe.pluginsSync.langPackName
import com.jetbrains.rd.platform.codeWithMe.pluginsSync.languagePacks
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.ui.FrontendNotificationsGroup
import kotlinx.coroutines.CoroutineScope

/**
 * Notifies about language packs that are installed on the host but missing on the client.
 */
internal class ThinClientLanguagePluginsSyncManagerHandleRemoteDevPluginsClosure(
  private val manager: ThinClientLanguagePluginsSyncManager
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    languagePacks
      .forEach { langPack ->
        val id = PluginId.getId(langPack)
        // Packs already present on the client are skipped, so the backend is asked only about
        // packs missing locally.
        if(!PluginManagerCore.isPluginInstalled(id)) {
          if(manager.isPluginAlreadyInstalledOnBackend(id.idString)) {
            val s = PlatformFrontendSplitBundle.message("lang.pack.installed.at.host")
            // The title comes from one bundle key and the body inserts the pack's display name
            // from langPackName; each matching pack gets its own notification, so two missing
            // packs produce two.
            val notification = Notification("FrontendNotifications", s, PlatformFrontendSplitBundle.message("name.lang.pack.installed.at.host", langPackName(langPack)), NotificationType.INFORMATION)
            notification.setDisplayId(FrontendNotificationsGroup.DisplayId.LANG_PACK_INSTALLED.value)
            // The notification is shown in the context of the manager's project.
            notification.notify(manager.project)
          }
        }
      }
  }
}
