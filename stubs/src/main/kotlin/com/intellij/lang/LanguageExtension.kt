// Stand-in for the host platform's per-language extensions: the extension a language registers under a
// point (keyed by the language id), else the one registered for any language; and the structure view
// factories of languages.
package com.intellij.lang

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.psi.PsiFile

open class LanguageExtension<T : Any>(val name: String) {
  /**
   * No fallback to the base language, unlike the platform.
   */
  fun forLanguage(language: Language): T? =
    ExtensionsArea.getKeyedExtensions<T>(name).let { it[language.id] ?: it["any"] }
}

interface PsiStructureViewFactory {
  fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder?
}

/** The structure view of a file: the builder of the factory registered for its language. */
object LanguageStructureViewBuilder : LanguageExtension<PsiStructureViewFactory>("com.intellij.lang.psiStructureViewFactory") {
  fun getStructureViewBuilder(file: PsiFile): StructureViewBuilder? = forLanguage(file.language)?.getStructureViewBuilder(file)
}
