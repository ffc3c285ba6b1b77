// Stand-in for the host platform's documentation targets of an editor: those at an offset, of a
// completion item, or of a rendered doc comment (a project service; the host's own finds none).
package com.intellij.lang.documentation.ide

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.psi.PsiFile

interface IdeDocumentationTargetProvider {
  fun documentationTargets(editor: Editor, file: PsiFile, lookupElement: LookupElement): List<DocumentationTarget>

  fun documentationTargets(editor: Editor, file: PsiFile, offset: Int): List<DocumentationTarget>

  fun documentationTargetsForInlineDoc(editor: Editor, file: PsiFile, offset: Int): List<DocumentationTarget> = documentationTargets(editor, file, offset)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): IdeDocumentationTargetProvider = project.getService(IdeDocumentationTargetProvider::class.java)!!
  }
}
