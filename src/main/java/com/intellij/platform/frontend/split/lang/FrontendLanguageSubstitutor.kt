/*
 * Gives the platform a file's language from the backend substitution kept in the holder. A
 * resolved language is returned as is. For an unknown one, the registered customizers are asked in
 * order, with ThinClientLanguage as the final fallback.
 */
package com.intellij.platform.frontend.split.lang

import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.LanguageSubstitutor
import com.jetbrains.thinclient.fs.ThinClientLanguage

internal class FrontendLanguageSubstitutor : LanguageSubstitutor() {
  override fun getLanguage(file: VirtualFile, project: Project): Language? {
    // make sure the listener for backend substitution updates is running
    project.service<LanguageSubstitutionListenerService>()

    val holder = ApplicationManager.getApplication().service<FrontendLanguageSubstitutionHolder>()
    // Without a recorded substitution, returning null leaves normal language detection in effect.
    val languageSubstitution = holder.getLanguageSubstitution(file) ?: return null
    if (languageSubstitution != ThinClientLanguage) {
      return languageSubstitution
    }

    // The first customizer with a non-null default wins, so extension order decides the result.
    for (customizer in FrontendLanguageSubstitutionCustomizer.EP.extensionList) {
      val defaultLanguage = customizer.getDefaultLanguage(file, project)
      if (defaultLanguage != null) {
        return defaultLanguage
      }
    }

    return ThinClientLanguage
  }
}
