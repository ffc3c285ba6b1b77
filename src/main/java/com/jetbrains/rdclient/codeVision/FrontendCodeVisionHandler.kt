/*
 * Project-level service that turns the backend's code vision provider map into IDE providers and
 * sends lens clicks back over the protocol. When that map changes, it asks CodeVisionHost on the
 * EDT to recollect and rearrange its providers. FrontendCodeVisionProvider passes clicks and extra
 * actions to handleLensClick and handleLensExtraAction. These look up the backend model by
 * provider id. Then they either fire that model's own signal or, when useClickInfoEvents is set,
 * fire a ClickInfo on the editor's text-control model.
 */
package com.jetbrains.rdclient.codeVision

import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionHost
import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.codeInsight.codeVision.codeVisionEntryMouseEventKey
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.ClickInfo
import com.jetbrains.rd.ide.model.ClickPosition
import com.jetbrains.rd.ide.model.CodeVisionExtraActionClickedArguments
import com.jetbrains.rd.ide.model.CodeVisionProviderClickedArguments
import com.jetbrains.rd.ide.model.CodeVisionProviderModel
import com.jetbrains.rd.ide.model.LensPoint
import com.jetbrains.rd.ide.model.codeVisionModel
import com.jetbrains.rd.ide.model.codeVisionSettingsModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.document.textControlModel
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.toRdTextRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus
import java.awt.Point

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class FrontendCodeVisionHandler(val project: Project) : LifetimedService() {
  /**
   * Both remoteProviders and getRemoteProvider read this model, whose providers map is keyed by
   * provider id.
   */
  private val settingsModel = IdeBackend.getInstance(project).protocol.codeVisionSettingsModel

  init {
    serviceLifetime.coroutineScope.launch(Dispatchers.EDT) {
      // The subscription is tied to serviceLifetime, so it ends when the service is disposed.
      settingsModel.providers.advise(serviceLifetime) {
        val providerHost = project.service<CodeVisionHost>()
        providerHost.recollectAndRearrangeProviders()
      }
    }
  }

  /**
   * Builds new FrontendCodeVisionProvider objects on every read; nothing is cached between calls.
   */
  val remoteProviders: List<CodeVisionProvider<*>>
    get() {
      return settingsModel.providers.map { it.toIdeaModel() }
    }

  fun getRemoteProvider(providerId : String): CodeVisionProviderModel? {
    // Scans the entries for a key equal to providerId and returns null when no provider has that
    // id.
    return settingsModel.providers.entries.find { it -> it.key == providerId }?.value
  }

  internal fun handleLensClick(
    provider: FrontendCodeVisionProvider,
    editor: Editor,
    textRange: TextRange,
    entry: CodeVisionEntry
  ) {
    // If the id is no longer in the backend map, the click is dropped without any message.
    val providerModel = getRemoteProvider(provider.id) ?: return
    if (provider.useClickInfoEvents) {
      sendClickInfoToServer(editor, textRange, entry, null)
    } else {
      // The document id is forced non-null, so a document without an id throws here instead of
      // firing.
      providerModel.clicked.fire(
        CodeVisionProviderClickedArguments(
          documentId = editor.document.getDocumentId(project)!!,
          textRange = textRange.toRdTextRange(),
          clickPosition = (entry.getUserData(codeVisionEntryMouseEventKey))?.run {
            // Used only when the entry carries a mouse event; otherwise clickPosition is null.
            ClickPosition(this.point.x, this.point.y, editor.textControlId)
          }
        )
      )
    }
  }

  internal fun handleLensExtraAction(
    provider: FrontendCodeVisionProvider,
    editor: Editor,
    range: TextRange,
    entry: CodeVisionEntry,
    actionId: String
  ) {
    val providerModel = getRemoteProvider(provider.id) ?: return
    if (provider.useClickInfoEvents) {
      sendClickInfoToServer(editor, range, entry, actionId)
    } else {
      providerModel.extraActionClicked.fire(
        CodeVisionExtraActionClickedArguments(
          documentId = editor.document.getDocumentId(editor.project!!)!!,
          textRange = range.toRdTextRange(),
          actionId = actionId
        )
      )
    }
  }

  /**
   * actionId is null for plain clicks. With no text-control model, the click is logged as an error
   * and not sent.
   */
  private fun sendClickInfoToServer(editor: Editor, range: TextRange, entry: CodeVisionEntry, actionId: String?) {
    val textControlModel = editor.textControlModel
    if (textControlModel == null) {
      logger<FrontendCodeVisionHandler>().error("Text control model for $editor is null")
      return
    }
    // Prefers the recorded mouse point. Without one it uses the editor coordinates of the range
    // start, so a range starting at offset 120 reports offsetToXY(120).
    val offset =
      (entry.getUserData(codeVisionEntryMouseEventKey))?.run { Point(this.point.x, this.point.y) } ?: editor.offsetToXY(range.startOffset)

    val clickInfo = ClickInfo(
      providerModel = entry.providerId,
      textRange = range.toRdTextRange(),
      point = LensPoint(x = offset.x, y = offset.y),
      actionId = actionId
    )
    textControlModel.codeVisionModel.clicked.fire(clickInfo)
  }
}
