/*
 * Creates the frontend traffic-light renderer for an editor whose document is synchronized over
 * the protocol. The renderer is built only when there is a PSI file, a synchronizer with a model
 * document, and exactly one published markup entry for the editor's project that is an
 * RdMarkupModel. In every other case it returns null. The renderer reads the daemon model of that
 * markup.
 */
package com.jetbrains.rdclient.daemon.components

import com.intellij.codeInsight.daemon.impl.TrafficLightRenderer
import com.intellij.codeInsight.daemon.impl.TrafficLightRendererContributor
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.document.getMarkups
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rdclient.daemon.FrontendTrafficLightRenderer
import com.jetbrains.rdclient.daemon.FrontendTrafficLightRendererExtension
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.services.IdeBackend

class FrontendTrafficLightRendererContributor : TrafficLightRendererContributor {
  override fun createRenderer(editor: Editor, psiFile: PsiFile?): TrafficLightRenderer? {
    if (psiFile == null) return null
    val document = editor.document
    val project = psiFile.project
    val documentSynchronizer = document.getDocumentSynchronizer(project) ?: return null
    val modelDocument = documentSynchronizer.modelDocument ?: return null
    // Taken from the editor's project, not the PSI file's; when it is null, only entries keyed
    // with a null project id match.
    val rdProjectId = editor.project?.rdProjectId

    val rdMarkupModel = modelDocument.getMarkups()
      .filter { it.key.projectId == rdProjectId }
      .values
      .singleOrNull()
    // Rejects null and any markup that is not an RdMarkupModel.
    if (rdMarkupModel !is RdMarkupModel) return null

    val ideBackend = IdeBackend.getInstance(project)
    val extensions = FrontendTrafficLightRendererExtension.EP_NAME.getExtensions(project)

    return FrontendTrafficLightRenderer(project, editor, psiFile, ideBackend, rdMarkupModel.daemon, extensions)
  }
}
