/*
 * Hands the platform a frontend code vision context for each editor, built by wrapping the editor
 * context that the platform passes in.
 */
package com.jetbrains.rdclient.codeVision

import com.intellij.codeInsight.codeVision.CodeVisionContextExtensionProvider
import com.intellij.codeInsight.codeVision.EditorCodeVisionContext
import com.intellij.codeInsight.codeVision.EditorCodeVisionContextExtension
import com.intellij.openapi.project.Project

class FrontendCodeVisionContextExtensionProvider : CodeVisionContextExtensionProvider {
  /**
   * Each call creates a new wrapper, and nothing is cached here.
   */
  override fun createCodeVisionContext(project: Project, editorContext: EditorCodeVisionContext): EditorCodeVisionContextExtension {
    return FrontendEditorCodeVisionContext(editorContext)
  }
}
