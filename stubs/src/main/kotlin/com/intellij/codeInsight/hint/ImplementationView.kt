// Stand-in for the host platform's Show Implementations: a session factory (the descriptor's
// "implementationViewSessionFactory" extensions) makes a session for the data context, whose
// elements the popup lists, searching for more in the background; and the declaration ranges
// shown for elements of a structure.
package com.intellij.codeInsight.hint

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.util.Processor
import javax.swing.Icon

interface DeclarationRangeHandler<T> {
  fun getDeclarationRange(container: T): TextRange?
}

abstract class ImplementationViewElement {
  abstract val project: Project
  abstract fun isNamed(): Boolean
  abstract fun getName(): String?
  abstract fun getContainingFile(): VirtualFile?
  abstract fun getText(): String?
  abstract fun getPresentableText(): String
  abstract fun getLocationText(): String?
  abstract fun getLocationIcon(): Icon?
  abstract fun getContainingMemberOrSelf(): ImplementationViewElement
  abstract fun getElementForShowUsages(): PsiElement?
  abstract fun navigate(focusEditor: Boolean)
}

interface ImplementationViewSession : Disposable {
  val project: Project
  val file: VirtualFile?
  val editor: Editor?
  fun getFactory(): ImplementationViewSessionFactory
  fun getImplementationElements(): List<ImplementationViewElement>
  fun getText(): String?
  fun searchImplementationsInBackground(indicator: ProgressIndicator, processor: Processor<in ImplementationViewElement>): List<ImplementationViewElement>
  fun elementRequiresIncludeSelf(): Boolean
  fun needUpdateInBackground(): Boolean
}

interface ImplementationViewSessionFactory {
  fun createSession(dataContext: DataContext, project: Project, isSearchDeep: Boolean, alwaysIncludeSelf: Boolean): ImplementationViewSession?

  fun createSessionForLookupElement(project: Project, editor: Editor?, file: VirtualFile?, lookupItemObject: Any?, isSearchDeep: Boolean, alwaysIncludeSelf: Boolean): ImplementationViewSession?

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ImplementationViewSessionFactory>("com.intellij.implementationViewSessionFactory")
  }
}
