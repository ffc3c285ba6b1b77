// Stand-in for the host's completion in the frontend's editors: it serves each editor bound to a
// backend text control, and shows the backend's lookup of the text control as the editor's active
// lookup, of the frontend's lookup items, until the backend drops it or offers another.
package standin

import com.intellij.codeInsight.completion.NewRdCompletionSupport
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.lookupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.completion.ProtocolLookupItemWithPreview
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener

object HostCompletion : FrontendTextControlHostListener {
  override fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {
    NewRdCompletionSupport.serve(editor, lifetime)
    editorModel.lookupModel.customLookup.viewNotNull(lifetime) { lookupLifetime, customLookup ->
      val project = editor.project ?: return@viewNotNull
      val lookup = LookupImpl(editor, customLookup.items.map { ProtocolLookupItemWithPreview(it, lookupLifetime, customLookup, editor) }, "")
      LookupManagerImpl.getInstance(project).showLookup(lookup)
      lookupLifetime.onTermination { if (!project.isDisposed) lookup.hide() }
    }
  }
}
