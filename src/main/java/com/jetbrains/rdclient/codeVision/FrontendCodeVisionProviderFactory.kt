/*
 * Supplies the providers built from the backend provider map. The default project gets an empty
 * sequence, so the handler service is never requested for it.
 */
package com.jetbrains.rdclient.codeVision

import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.codeInsight.codeVision.CodeVisionProviderFactory
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlin.sequences.Sequence
import kotlin.sequences.emptySequence

class FrontendCodeVisionProviderFactory : CodeVisionProviderFactory {
  override fun createProviders(project: Project): Sequence<CodeVisionProvider<*>> {
    if (project.isDefault) return emptySequence()
    return project.service<FrontendCodeVisionHandler>().remoteProviders.asSequence()
  }
}
