/*
 * PSI root for thin client files; its node type is ThinClientElementTypes.FILE, whose parse step
 * gives a single leaf holding the text.
 */
package com.jetbrains.thinclient.psi

import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.impl.source.PsiFileImpl
import com.jetbrains.thinclient.fs.ThinClientFileType

class ThinClientPsiFile(viewProvider: FileViewProvider)
  : PsiFileImpl(ThinClientElementTypes.FILE, ThinClientElementTypes.FILE, viewProvider) {

  companion object {
    private val LOG = Logger.getInstance(ThinClientPsiFile::class.java)
  }

  override fun getFileType(): ThinClientFileType = ThinClientFileType.INSTANCE

  /**
   * Calls only visitFile, so a visitor reaches the file but not its leaf through this method.
   */
  override fun accept(visitor: PsiElementVisitor) {
    visitor.visitFile(this)
  }
}
