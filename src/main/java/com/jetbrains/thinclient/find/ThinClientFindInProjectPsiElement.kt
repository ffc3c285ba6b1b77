/*
 * A lightweight PSI element standing for one usage reported by a remote Find in Project search, so
 * platform usage code can handle it like an element. Its text is the joined presentation fragments
 * rather than file content, its range comes from the usage offset and length, and its file is
 * resolved through the thin-client virtual file manager. It has no tree: no node, no children, no
 * specific language, and it always reports itself valid and not writable.
 */
package com.jetbrains.thinclient.find

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PsiElementBase
import com.jetbrains.codeWithMe.model.RdFindInProjectUsage
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager

class ThinClientFindInProjectPsiElement(private val myProject: Project, val model: RdFindInProjectUsage)
  : PsiElementBase() {

  override fun getName(): String {
    // joinToString uses the default ", " separator, so fragments "foo" and "bar" give "foo, bar".
    return model.presentation.joinToString { it.text }
  }


  override fun getTextRange(): TextRange {
    // For offset 10 and length 4 the range is [10, 14).
    return TextRange(model.offset, model.offset + model.length)
  }

  override fun getProject(): Project {
    return myProject
  }

  override fun getParent(): PsiFile? {
    // The file doubles as the parent, so the element sits directly under its file.
    return containingFile
  }

  override fun getContainingFile(): PsiFile? {
    // The file is looked up by id on every call; nothing is cached.
    val file = ThinClientVirtualFileManager.getInstance().getVirtualFile(model.fileId)
    return PsiManager.getInstance(myProject).findFile(file!!)
  }

  override fun getTextLength(): Int {
    // This is the length of the presentation text, which can differ from the length of the text
    // range.
    return text.length
  }

  override fun getText(): String {
    return name
  }

  override fun textToCharArray(): CharArray {
    return text.toCharArray()
  }

  override fun acceptChildren(visitor: PsiElementVisitor) {
    // do nothing
  }

  override fun isValid(): Boolean {
    return true
  }

  override fun getLanguage(): Language {
    return Language.ANY
  }

  override fun getNode(): Nothing? = null

  override fun getChildren(): Array<PsiElement> = emptyArray()

  override fun getStartOffsetInParent(): Int = 0

  override fun findElementAt(offset: Int): PsiElement? = null

  override fun getTextOffset(): Int = 0

  override fun isWritable(): Boolean = false
}
