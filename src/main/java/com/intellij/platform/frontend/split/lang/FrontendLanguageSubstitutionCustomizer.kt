/*
 * Declares the extension point asked for a default language when the language the backend
 * substituted for a file is unknown on the frontend.
 */
package com.intellij.platform.frontend.split.lang

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal interface FrontendLanguageSubstitutionCustomizer {
  /**
   * Return null to let the next registered customizer answer.
   */
  fun getDefaultLanguage(file: VirtualFile, project: Project): Language?

  companion object {
    val EP: ExtensionPointName<FrontendLanguageSubstitutionCustomizer> =
      ExtensionPointName("com.intellij.frontend.languageSubstitutionCustomizer")
  }
}
