/*
 * Exposes a session wrapper to the platform documentation API. The presentation uses the info's
 * presentable name, falling back to a fixed title. The documentation body is the info's
 * description HTML with attributed parts highlighted. Navigation goes through a fake PSI element
 * bound to the file and the wrapper.
 */
package com.jetbrains.rdclient.quickDoc

import com.intellij.model.Pointer
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ui.util.RichTextHtmlUtils

open class FrontendDocumentationTarget(
  val data: FrontendDocumentationSessionWrapper, val project: Project, val file: PsiFile
) :
  DocumentationTarget {
  override fun createPointer(): Pointer<FrontendDocumentationTarget> {
    // A hard pointer keeps this exact instance instead of re-resolving it, so the session state it
    // holds is preserved.
    return Pointer.hardPointer(this)
  }

  override fun computePresentation(): TargetPresentation {
    return TargetPresentation.builder(data.initialInfo.presentableName ?: "Documentation").presentation()
  }

  override fun computeDocumentation(): DocumentationResult.Documentation {
    return DocumentationResult.documentation(RichTextHtmlUtils.highlightAttributedParts(data.initialInfo.descriptionHtml))
  }

  /**
   * Created once per target, so navigating through it disposes this target's session data.
   */
  override val navigatable = DocV2FakeElement(file, data)
}
