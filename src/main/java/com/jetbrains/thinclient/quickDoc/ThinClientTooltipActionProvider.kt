/*
 * Supplies tooltip actions for highlights in the thin client by asking the backend for a hover
 * tooltip at the highlight's start offset. The result is wrapped in a ThinClientTooltipAction. A
 * registry flag picks between loading asynchronously and blocking cancellably until the backend
 * replies. Every request runs under a new lifetime from one shared SequentialLifetimes.
 */
package com.jetbrains.thinclient.quickDoc

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.tooltips.TooltipActionProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.AsyncTooltipAction
import com.intellij.openapi.editor.ex.TooltipAction
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiFile
import com.intellij.util.application
import com.jetbrains.rd.ide.model.SessionRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.document.textControlId

internal class ThinClientTooltipActionProvider : TooltipActionProvider {

  /**
   * Each next() call ends the previous lifetime, so an older backend request is cancelled when a
   * newer tooltip request starts.
   */
  private val currentLifetime = SequentialLifetimes(Lifetime.Eternal)

  override fun getTooltipAction(info: HighlightInfo, editor: Editor, psiFile: PsiFile): TooltipAction? {
    // Returns no action on the dispatch thread, so no backend round trip is started there.
    if (application.isDispatchThread) return null

    val project = editor.project ?: return null
    val textControlId = editor.textControlId ?: return null
    val offset = info.actualStartOffset

    // Defaults to true when the key is absent. When it is false, the calling thread blocks until
    // the backend answers.
    return if (Registry.`is`("ide.popup.async.enabled", true)) {
      AsyncTooltipAction.startLoading(editor) {
        fetchTooltipActionFromBackend(project, textControlId, offset)
      }
    } else {
      runBlockingCancellable {
        fetchTooltipActionFromBackend(project, textControlId, offset)
      }
    }
  }

  private suspend fun fetchTooltipActionFromBackend(project: Project, textControlId: TextControlId, offset: Int): TooltipAction? {
    // A null reply from the backend yields no action. Otherwise the action keeps the backend's
    // action id and text together with the requested offset.
    return project.frontendProjectSession.protocolModel.quickDocHostModel.calcHoverTooltip.startSuspending(
      currentLifetime.next(),
      SessionRequest(textControlId, offset)
    )?.let { hoverTooltip ->
      ThinClientTooltipAction(hoverTooltip.actionId, hoverTooltip.text, offset)
    }
  }
}
