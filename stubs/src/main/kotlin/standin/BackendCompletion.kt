// Stand-in for the backend's completion and parameter info: on the user's word (the console) it offers
// the selected editor a lookup of the items given, or opens in the editors of a file the parameter
// info of a signature at a parameter list, its current parameter counted by the commas before the
// backend's caret, or opens the summary popup of entries beside the lookup it offered. It keeps what
// the frontend tells back (a hint it closed by the context). No analysis of its own.
package standin

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CompletionPresentationModel
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.ide.model.LookupSummaryInfoText
import com.jetbrains.rd.ide.model.LookupSummaryInfoWithTexts
import com.jetbrains.rd.ide.model.ParameterInfoContext
import com.jetbrains.rd.ide.model.ParameterInfoContextsModel
import com.jetbrains.rd.ide.model.ParameterInfoRange
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.SignatureItem
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.ide.model.TextFileEditorModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.ide.model.lookupModel
import com.jetbrains.rd.ide.model.parameterInfoModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class BackendCompletion(private val protocol: IProtocol, private val lifetime: Lifetime, private val documents: BackendDocuments, private val files: BackendFiles) {
  /** What the frontend told the backend of its hints. */
  val received: MutableList<String> = CopyOnWriteArrayList()

  /** The text control of the editor the frontend selected last, else of the editor opened last. */
  private fun selectedTextControl(): TextControlId? {
    val editors = protocol.solutionModel.solutions.values.flatMap { it.fileEditorsModel.composites.values }.flatMap { it.editors }
    return ((editors.firstOrNull { it.id == documents.selectedEditor } ?: editors.lastOrNull())?.model as? TextFileEditorModel)?.editorId
  }

  /** Offers the selected editor a lookup of the items, in their order, in place of the one it offered before. */
  fun complete(items: List<String>): String {
    val id = selectedTextControl() ?: return "No open editor"
    val control = protocol.documentsOperationModel.documents[id.documentId]?.textControls?.get(id) ?: return "No open editor"
    val completionItems = items.mapIndexed { index, text -> CompletionItem(index, (items.size - index).toLong(), CompletionPresentationModel(text)) }
    control.lookupModel.customLookup.set(CustomLookupModel(completionItems, suppressJavadoc = true))
    return "Offered ${items.size} items"
  }

  /** Opens the summary popup of the entries (title, text) beside the lookup offered to the selected editor. */
  fun summary(entries: List<Pair<String, String>>): String {
    val id = selectedTextControl() ?: return "No open editor"
    val lookup = protocol.documentsOperationModel.documents[id.documentId]?.textControls?.get(id)?.lookupModel?.customLookup?.value ?: return "No lookup"
    lookup.summaryInfoPopup.set(LookupSummaryInfoWithTexts(entries.map { (title, text) -> LookupSummaryInfoText(title, text) }))
    return "Summary of ${entries.size} entries"
  }

  /**
   * Opens the parameter info of the signature (parameters split by ", ") at the parameter list that
   * starts at the offset, in each editor of the file.
   */
  fun parameterInfo(path: String, offset: Int, signature: String): String {
    val documentId = RdDocumentIdWithFileId(files.fileId(files.folder.resolve(path)))
    val controls = protocol.documentsOperationModel.documents[documentId]?.textControls?.filterKeys { it.kind == TextControlLocation.EditorTab }
    if (controls.isNullOrEmpty()) return "$path is not open"
    val parameters = signature.split(", ")
    val starts = parameters.runningFold(0) { start, parameter -> start + parameter.length + 2 }.dropLast(1)
    val text = documents.copyOf(documentId)?.text.orEmpty()
    for ((id, control) in controls) {
      val caret = documents.caretsOf(id)?.let { state -> state.carets.firstOrNull { it.id == state.primaryCaretId }?.offset?.offset }
      val commas = caret?.takeIf { it > offset }?.let { text.substring(offset.coerceAtMost(text.length), it.coerceAtMost(text.length)).count { c -> c == ',' } } ?: 0
      val item = SignatureItem(signature, starts, starts.zip(parameters) { start, parameter -> start + parameter.length },
                               commas.coerceAtMost(parameters.size - 1), isDisabled = false, isDeprecated = false)
      val context = ParameterInfoContext(ParameterInfoRange(offset, caret ?: offset), listOf(item), 0, suppressSuggestion = false, isForcedByUser = true)
      val session = ParameterInfoContextsModel(context)
      session.hintContextuallyDisposed.advise(lifetime) { received.add("parameter info closed by the context") }
      session.context.set(context)
      control.parameterInfoModel.parameterInfo.set(session)
    }
    return "Parameter info at $offset in $path"
  }
}
