// Stand-in for the host platform's documentation targets: what the documentation popup shows (its
// presentation and HTML, computed now or in a coroutine), where its links lead (the descriptor's link
// handlers) and where it navigates.
package com.intellij.platform.backend.documentation

import com.intellij.model.Pointer
import com.intellij.openapi.util.TextRange
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.pom.Navigatable

interface DocumentationTarget {
  fun createPointer(): Pointer<out DocumentationTarget>
  fun computePresentation(): TargetPresentation
  fun computeDocumentation(): DocumentationResult? = null
  val navigatable: Navigatable? get() = null
}

sealed interface DocumentationResult {
  /** The HTML shown. */
  class Documentation internal constructor(val html: String) : DocumentationResult

  /** The documentation a coroutine computes; null for none. */
  class AsyncDocumentation internal constructor(val supplier: suspend () -> DocumentationResult?) : DocumentationResult

  companion object {
    @JvmStatic
    fun documentation(html: String): Documentation = Documentation(html)

    @JvmStatic
    fun asyncDocumentation(supplier: suspend () -> DocumentationResult?): DocumentationResult = AsyncDocumentation(supplier)
  }
}

interface DocumentationLinkHandler {
  fun resolveLink(target: DocumentationTarget, url: String): LinkResolveResult?
}

sealed interface LinkResolveResult {
  class Resolved internal constructor(val target: DocumentationTarget) : LinkResolveResult

  /** The link a coroutine resolves. */
  class AsyncResult internal constructor(val supplier: suspend () -> Async?) : LinkResolveResult

  class Async internal constructor(val target: DocumentationTarget) {
    companion object {
      @JvmStatic
      fun resolvedTarget(target: DocumentationTarget): Async = Async(target)
    }
  }

  companion object {
    @JvmStatic
    fun resolvedTarget(target: DocumentationTarget): LinkResolveResult = Resolved(target)

    @JvmStatic
    fun asyncResult(supplier: suspend () -> Async?): LinkResolveResult = AsyncResult(supplier)
  }
}

/** Documentation rendered in the editor: its ranges and text. */
interface InlineDocumentation {
  fun getOwnerTarget(): DocumentationTarget?
  fun getDocumentationRange(): TextRange
  fun getDocumentationOwnerRange(): TextRange?
  fun renderText(): String?
}
