// Stand-in for the host platform's documentation popups: the provider of the host's own targets (it
// has none, the frontend's files having no PSI to document), and the manager that shows a target's
// documentation (headless: the HTML it would show is kept), resolving its links through the
// descriptor's documentation link handlers.
package com.intellij.lang.documentation.ide.impl

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.documentation.ide.IdeDocumentationTargetProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationLinkHandler
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.LinkResolveResult
import com.intellij.psi.PsiFile
import kotlinx.coroutines.runBlocking
import java.awt.Point

open class IdeDocumentationTargetProviderImpl(private val project: Project) : IdeDocumentationTargetProvider {
  override fun documentationTargets(editor: Editor, file: PsiFile, lookupElement: LookupElement): List<DocumentationTarget> = emptyList()

  override fun documentationTargets(editor: Editor, file: PsiFile, offset: Int): List<DocumentationTarget> = emptyList()
}

@Service(Service.Level.PROJECT)
class DocumentationManager(private val project: Project) {
  /** The target whose documentation is shown, and its HTML (null while it computes, or when it has none). */
  @Volatile
  var shownTarget: DocumentationTarget? = null
    private set

  @Volatile
  var shownHtml: String? = null
    private set

  /** Shows the target's documentation, computing it on this thread (not the UI thread: it may wait for the backend). */
  fun showDocumentation(target: DocumentationTarget) {
    shownTarget = target
    shownHtml = null
    shownHtml = compute(target.computeDocumentation())
  }

  /** Goes where the link of an inline documentation leads. */
  fun navigateInlineLink(url: String, targetSupplier: () -> DocumentationTarget?) {
    resolveLink(targetSupplier() ?: return, url)?.navigatable?.navigate(true)
  }

  /** Shows the documentation the link of an inline documentation leads to, in a popup at the position. */
  fun activateInlineLink(url: String, targetSupplier: () -> DocumentationTarget?, editor: Editor, popupPosition: Point) {
    resolveLink(targetSupplier() ?: return, url)?.let(::showDocumentation)
  }

  /** The target the link of the target's documentation leads to, by the first link handler that resolves it. */
  fun resolveLink(target: DocumentationTarget, url: String): DocumentationTarget? =
    LINK_HANDLERS.extensionList.firstNotNullOfOrNull { it.resolveLink(target, url) }?.let { result ->
      when (result) {
        is LinkResolveResult.Resolved -> result.target
        is LinkResolveResult.AsyncResult -> runBlocking { result.supplier() }?.target
      }
    }

  private fun compute(result: DocumentationResult?): String? = when (result) {
    null -> null
    is DocumentationResult.Documentation -> result.html
    is DocumentationResult.AsyncDocumentation -> compute(runBlocking { result.supplier() })
  }

  companion object {
    private val LINK_HANDLERS = ExtensionPointName<DocumentationLinkHandler>("com.intellij.platform.backend.documentation.linkHandler")

    @JvmStatic
    fun getInstance(project: Project): DocumentationManager = project.service()
  }
}
