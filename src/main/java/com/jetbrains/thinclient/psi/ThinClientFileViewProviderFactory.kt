/*
 * Factory that wraps any file it is asked about in a ThinClientFileViewProvider.
 */
package com.jetbrains.thinclient.psi

import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.FileViewProviderFactory
import com.intellij.psi.PsiManager

class ThinClientFileViewProviderFactory : FileViewProviderFactory {
  /**
   * The language and eventSystemEnabled arguments are not read; the provider always uses
   * ThinClientLanguage with events on.
   */
  override fun createFileViewProvider(file: VirtualFile, language: Language, manager: PsiManager, eventSystemEnabled: Boolean)
    : FileViewProvider = ThinClientFileViewProvider(manager, file)
}
