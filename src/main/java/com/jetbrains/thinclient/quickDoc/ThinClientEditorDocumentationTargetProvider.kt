/*
 * Supplies documentation targets for editors that have a remote text control id. For offset
 * lookups it tries the thin-client target first and otherwise falls back to the platform provider.
 * For completion items, the completion service's target comes first, then a target at the caret
 * offset. It also issues project-scoped sequential lifetimes.
 */
package com.jetbrains.thinclient.quickDoc

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.documentation.ide.impl.IdeDocumentationTargetProviderImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.psi.PsiFile
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdclient.document.textControlId
import kotlinx.coroutines.CoroutineScope

class ThinClientEditorDocumentationTargetProvider(val project: Project, val scope: CoroutineScope)
  : IdeDocumentationTargetProviderImpl(project) {
  private val lifetimes = SequentialLifetimes(project.lifetime)

  override fun documentationTargets(editor: Editor, file: PsiFile, lookupElement: LookupElement): List<DocumentationTarget> {
    return listOfNotNull(
                   findDocumentationTargetForLookupElement(editor, file, lookupElement, project)
                     ?: tryCreateDocumentationTarget(editor, editor.caretModel.offset)
      )
  }
  
  override fun documentationTargets(editor: Editor, file: PsiFile, offset: Int): List<DocumentationTarget> {
    val target = tryCreateDocumentationTarget(editor, offset)

    if (target != null) return listOf(target);

    // This is reached only for editors without a text control id, since create never returns null.
    return super.documentationTargets(editor, file, offset)
  }

  private fun tryCreateDocumentationTarget(editor: Editor, offset: Int): DocumentationTarget? {
    // Editors without a text control id get no thin-client target.
    val editorId = editor.textControlId ?: return null;

    return ThinClientDocumentationTarget.create(project, editorId, offset);
  }

  /**
   * Each call terminates the previously issued lifetime before returning a fresh one.
   */
  fun getNextLifetime(): LifetimeDefinition {
    return lifetimes.next()
  }
}
