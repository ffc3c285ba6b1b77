/*
 * Holds the latest backend-substituted language for each virtual file. The document listener and
 * the project update collector write to it, and the substitutor reads from it. A stored
 * ThinClientLanguage means the frontend could not resolve the language.
 */
package com.intellij.platform.frontend.split.lang

import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.thinclient.fs.ThinClientLanguage
import java.util.concurrent.ConcurrentMap

@Service(Service.Level.APP)
internal class FrontendLanguageSubstitutionHolder {
  /**
   * The concurrent weak-key map lets entries for files that are no longer referenced drop out.
   */
  private val mapping: ConcurrentMap<VirtualFile, Language> = ContainerUtil.createConcurrentWeakMap<VirtualFile, Language>()

  /**
   * @return whether there was a change in substituted language
   */
  internal fun setLanguageSubstitution(file: VirtualFile, language: Language): Boolean {
    val oldValue = mapping.put(file, language)
    // Also true on the first put, since the null old value differs from any language; callers
    // reparse only when this is true.
    return oldValue != language
  }

  /**
   * Null means no substitution has been recorded for the file.
   */
  fun getLanguageSubstitution(file: VirtualFile): Language? = mapping[file]

  fun isSubstitutedLanguageUnknown(file: VirtualFile): Boolean {
    return mapping[file] == ThinClientLanguage
  }

  companion object {
    fun getInstance(): FrontendLanguageSubstitutionHolder {
      return ApplicationManager.getApplication().service<FrontendLanguageSubstitutionHolder>()
    }
  }
}
