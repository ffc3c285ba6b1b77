/*
 * Ties summary-info popups to editors bound on the client. For each bound editor, it watches the
 * lookup model for a non-null custom lookup. For each non-null summary-info model, it shows the
 * popup under that model's own view lifetime, so the popup is torn down when the model changes or
 * clears. Nothing is shown when the editor has no active LookupImpl.
 */
package com.jetbrains.rdclient.completion.summaryInfo

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.lookupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener

class FrontendLookupSummaryInfoListener : FrontendTextControlHostListener {
  override fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {
    editorModel.lookupModel.customLookup.adviseNotNull(lifetime) { lookupModel ->
      lookupModel.summaryInfoPopup.viewNotNull(lifetime) { viewLifetime, summaryInfoModel ->
        val lookup = LookupManager.getActiveLookup(editor) as? LookupImpl
        if (lookup == null) {
          return@viewNotNull
        }
        showSummaryInfoPopup(viewLifetime, summaryInfoModel, lookup)
      }
    }
  }
}
