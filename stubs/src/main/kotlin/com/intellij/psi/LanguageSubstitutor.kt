// Stand-in for the host platform's language substitutors (extension point
// "com.intellij.lang.substitutor", keyed by the language id they apply to, or "any"): one may give
// a file a language other than its type's.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class LanguageSubstitutor {
  abstract fun getLanguage(file: VirtualFile, project: Project): Language?

  companion object {
    // Every substitutor is asked whatever its language key, while the platform asks only those
    // keyed to the language.
    private val EP_NAME = ExtensionPointName<LanguageSubstitutor>("com.intellij.lang.substitutor")

    /** The language the first substitutor gives the file; null when none substitutes. */
    fun substitute(file: VirtualFile, project: Project): Language? = EP_NAME.extensionList.firstNotNullOfOrNull { it.getLanguage(file, project) }
  }
}
