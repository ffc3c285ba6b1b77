// Stand-in for the host platform's highlighting level of files (a project service): the level set
// for a file, and the topic that tells each change of it.
package com.intellij.codeInsight.daemon.impl.analysis

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

enum class FileHighlightingSetting { NONE, SKIP_INSPECTION, FORCE_HIGHLIGHTING }

interface FileHighlightingSettingListener {
  fun settingChanged(root: PsiElement, setting: FileHighlightingSetting)

  companion object {
    @JvmField
    val SETTING_CHANGE = Topic(FileHighlightingSettingListener::class.java)
  }
}

@Service(Service.Level.PROJECT)
class HighlightingSettingsPerFile(private val project: Project) {
  /**
   * Kept in memory only; the platform stores these levels with the project's settings.
   */
  private val settings = ConcurrentHashMap<PsiFile, FileHighlightingSetting>()

  /** Full highlighting unless a level was set for the file. */
  fun getHighlightingSettingForRoot(root: PsiFile): FileHighlightingSetting = settings[root] ?: FileHighlightingSetting.FORCE_HIGHLIGHTING

  fun setHighlightingSettingForRoot(root: PsiFile, setting: FileHighlightingSetting) {
    settings[root] = setting
    project.messageBus.syncPublisher(FileHighlightingSettingListener.SETTING_CHANGE).settingChanged(root, setting)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): HighlightingSettingsPerFile = project.service()
  }
}
