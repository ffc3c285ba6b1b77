/*
 * Represents quick documentation for an editor id and offset whose content comes from a remote
 * quick-doc session. Subclasses provide the session, element info and lifetime, and this base
 * turns them into highlighted HTML documentation and resolved link targets. The companion builds
 * an AsyncTarget, while each resolved link produces a SyncTarget carrying the fetched info.
 */
package com.jetbrains.thinclient.quickDoc

import com.intellij.model.Pointer
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.LinkResolveResult
import com.intellij.platform.backend.presentation.TargetPresentation
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ui.util.RichTextHtmlUtils
import com.jetbrains.rd.util.lifetime.Lifetime
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed class ThinClientDocumentationTarget(
  protected val editorId: TextControlId, 
  protected val offset: Int
) : DocumentationTarget, Pointer<ThinClientDocumentationTarget> {
  companion object {
    /**
     * Without completion context, the request and item ids are passed as empty strings.
     */
    fun create(project: Project, editorId: TextControlId, offset: Int): ThinClientDocumentationTarget {
      return AsyncTarget(project, editorId, offset, "", "")
    }

    fun create(
      project: Project, 
      editorId: TextControlId, 
      offset: Int, 
      completionRequestId: String, 
      completionItemId: String
    ): ThinClientDocumentationTarget {
      return AsyncTarget(project, editorId, offset, completionRequestId, completionItemId)
    }
  }

  /**
   * The target is its own pointer, so dereferencing returns this same instance rather than
   * rebuilding it.
   */
  override fun createPointer(): Pointer<out DocumentationTarget> {
    return this
  }

  override fun dereference(): ThinClientDocumentationTarget {
    return this
  }

  abstract val computedQuickDocInfo: QuickDocElementInfo?

  override fun computePresentation(): TargetPresentation {
    return ThinClientDocumentationPresentation(this)
  }

  override fun computeDocumentation(): DocumentationResult {
    return DocumentationResult.asyncDocumentation {
      // A missing element info makes the async result null.
      val info = awaitQuickDocElementInfo() ?: return@asyncDocumentation null

      DocumentationResult.documentation(RichTextHtmlUtils.highlightAttributedParts(info.descriptionHtml))
    }
  }

  suspend fun resolveLink(url: String): LinkResolveResult? {
    val session = awaitQuickDocSession() ?: return null
    // The URL is sent to the session under this target's lifetime, suspending until the element
    // info arrives.
    val elementInfo = session.fetchInfoByLink.startSuspending(lifetime, url)
    
    // The new target reuses this editor id, offset, lifetime and session, so its own links resolve
    // through the same session.
    return LinkResolveResult.resolvedTarget(SyncTarget(editorId, offset, lifetime, session, elementInfo))
  }

  protected abstract val lifetime: Lifetime 

  protected abstract suspend fun awaitQuickDocSession(): QuickDocSession?

  protected abstract suspend fun awaitQuickDocElementInfo(): QuickDocElementInfo?
}
