// Stand-in for the host platform's PSI manager: a file's view provider comes from the factory of
// the file's language (a substituted one first), else is a single-root one; a file whose type has
// no language is plain text, and so is the PSI of a language without a parser definition.
// Providers are kept until the file is reparsed.
package com.intellij.psi.impl

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.FileViewProviderFactory
import com.intellij.psi.LanguageSubstitutor
import com.intellij.psi.PsiFile
import com.intellij.psi.SingleRootFileViewProvider
import com.intellij.psi.impl.file.impl.FileManager
import com.intellij.psi.impl.source.PsiFileImpl
import com.intellij.psi.tree.IElementType
import java.util.Collections
import java.util.WeakHashMap

class PsiManagerImpl(private val project: Project) : PsiManagerEx(), FileManager {
  private val providers = Collections.synchronizedMap(WeakHashMap<VirtualFile, FileViewProvider>())

  override fun getProject(): Project = project

  /**
   * The manager is its own file manager here; the host platform's keeps a separate one.
   */
  override fun getFileManager(): FileManager = this

  override fun findFile(file: VirtualFile): PsiFile? {
    if (file.isDirectory || !file.isValid) return null
    val provider = providers.getOrPut(file) { createViewProvider(file) }
    return provider.getPsi(provider.baseLanguage)
  }

  /** Forgets the file's PSI, so the next look-up builds it anew. */
  fun dropPsi(file: VirtualFile) {
    providers.remove(file)
  }

  private fun createViewProvider(file: VirtualFile): FileViewProvider {
    val language = LanguageSubstitutor.substitute(file, project) ?: (file.fileType as? LanguageFileType)?.language ?: PlainTextLanguage
    val factory = ExtensionsArea.getKeyedExtensions<FileViewProviderFactory>("com.intellij.lang.fileViewProviderFactory")[language.id]
    return factory?.createFileViewProvider(file, language, this, true) ?: object : SingleRootFileViewProvider(this, file, true, language) {
      override fun createFile(project: Project, file: VirtualFile, fileType: FileType): PsiFile? =
        super.createFile(project, file, fileType) ?: PlainTextPsiFile(this, language)
    }
  }
}

/** The language of files that have none of their own. */
object PlainTextLanguage : Language("TEXT")

private val plainTextTypes = java.util.concurrent.ConcurrentHashMap<Language, IElementType>()

/** The PSI of a file read as plain text, in its language: its text and nothing more. */
class PlainTextPsiFile(provider: FileViewProvider, language: Language) :
  PsiFileImpl(plainTextTypes.computeIfAbsent(language) { IElementType("PLAIN_TEXT_FILE", it) }, plainTextTypes.getValue(language), provider) {
  override fun getFileType(): FileType = viewProvider.virtualFile.fileType
}
