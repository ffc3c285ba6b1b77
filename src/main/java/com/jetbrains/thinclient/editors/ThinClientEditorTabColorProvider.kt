/*
 * Supplies editor tab background and foreground colors from per-file color info that the backend
 * pushes through the tabs model. The Listener watches the model's map of active tab color entries,
 * resolves each entry's document to a VirtualFile, and stores the info in the project-level Cache
 * for as long as that entry lives. It then asks the file editor manager to refresh the tab right
 * away and again whenever the foreground color changes. The provider only reads the Cache, so a
 * file has no custom color until the Listener has stored an entry for it.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.EditorTabColorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.FileColorManager
import com.jetbrains.codeWithMe.model.EditorTabsModel
import com.jetbrains.codeWithMe.model.TabsColorInfo
import com.jetbrains.rd.platform.colors.toKey
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.thinclient.projectView.ProjectScopeUtils
import java.awt.Color
import java.util.concurrent.ConcurrentHashMap

@Suppress("UnstableApiUsage")
class ThinClientEditorTabColorProvider : EditorTabColorProvider, DumbAware {
  override fun getEditorTabColor(project: Project, file: VirtualFile): Color? {
    val colorManager = FileColorManager.getInstance(project)
    // Returning null at any of these checks leaves the tab with its default color; the background
    // needs tab file colors enabled, a cached entry and a non-null scope.
    if (!colorManager.isEnabledForTabs) return null
    val info = Cache.getInstance(project).map[file] ?: return null

    val scope = info.scope ?: return null
    return ProjectScopeUtils.getScopeColor(project, colorManager, scope)
  }

  override fun getEditorTabForegroundColor(project: Project, file: VirtualFile): ColorKey? {
    // Unlike the background, the foreground is not gated by the isEnabledForTabs setting and only
    // needs a cached entry with a color value.
    return Cache.getInstance(project).map[file]?.foregroundColor?.value?.toKey()
  }

  @Service(Service.Level.PROJECT)
  class Cache : LifetimedService() {
    /**
     * A concurrent map, because the Listener's model callbacks write entries while the provider
     * reads them; each entry is tied to the lifetime of its model entry.
     */
    val map = ConcurrentHashMap<VirtualFile, TabsColorInfo>()

    companion object {
      fun getInstance(project: Project): Cache = project.service<Cache>()
    }
  }

  class Listener : SolutionExtListener<EditorTabsModel> {

    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: EditorTabsModel) {
      // The view callback runs once per map entry, and its lifetime lt ends when that entry goes
      // away, which also ends the cache entry and the color subscription below.
      model.activeTabsColorInfo.view(lifetime) { lt, info ->
        val synchronizer = FrontendDocumentHost.getInstance(session.appSession).getSynchronizer(info.key) ?: return@view
        val file = FileDocumentManager.getInstance().getFile(synchronizer.document) ?: return@view
        Cache.getInstance(session.project).map.addUnique(lt, file, info.value)
        info.value.foregroundColor.advise(lt) {
          updateFileColor(session, file)
        }

        // Refreshes once after the entry is cached, so the tab asks this provider again and picks
        // up both colors.
        updateFileColor(session, file)
      }
    }

    private fun updateFileColor(session: ClientProjectSession, file: VirtualFile) {
      // Does nothing while the project's editor manager has not been created yet.
      FileEditorManagerEx.getInstanceExIfCreated(session.project)?.updateFileColor(file)
    }
  }
}
