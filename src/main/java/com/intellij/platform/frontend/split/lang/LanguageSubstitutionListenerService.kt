/*
 * Keeps the holder in step with the backend for one project. A coroutine collects the project's
 * file-language updates and maps each file ID to a virtual file. It resolves each language ID
 * locally, turning unknown IDs into ThinClientLanguage, and stores the result. A file is reparsed
 * only when its stored language actually changed. The substitutor requests this service, so
 * collection begins once languages for the project's files are queried.
 */
package com.intellij.platform.frontend.split.lang

import com.intellij.ide.vfs.virtualFile
import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.project.projectId
import com.intellij.platform.split.lang.LanguageSubstitutionRemoteApi
import com.intellij.util.FileContentUtilCore
import com.jetbrains.thinclient.fs.ThinClientLanguage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Listens to backend language substitution updates
 * and reparses files whose substituted language has changed.
 */
@Service(Service.Level.PROJECT)
internal class LanguageSubstitutionListenerService(
  private val project: Project,
  coroutineScope: CoroutineScope,
) {
  /**
   * The collection runs for as long as the service's coroutine scope stays active.
   */
  init {
    coroutineScope.launch {
      LanguageSubstitutionRemoteApi.getInstance().getFileLanguageUpdates(project.projectId()).collect { (fileId, languageId) ->
        val file = fileId.virtualFile() ?: return@collect
        val substitutedLanguage = Language.findLanguageByID(languageId) ?: ThinClientLanguage
        val holder = ApplicationManager.getApplication().service<FrontendLanguageSubstitutionHolder>()
        val changed = holder.setLanguageSubstitution(file, substitutedLanguage)
        // Skipping unchanged values avoids a reparse when the backend repeats a file's current
        // language.
        if (changed) {
          // The collector suspends until the EDT reparse finishes, so updates are handled one at a
          // time.
          withContext(Dispatchers.EDT) {
            FileContentUtilCore.reparseFiles(file)
          }
        }
      }
    }
  }
}
