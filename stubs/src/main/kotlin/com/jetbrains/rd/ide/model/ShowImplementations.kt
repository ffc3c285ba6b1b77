// Stand-in for the protocol models of Show Implementations: the frontend sets a session (the data
// context of the request), the backend adds the implementations it finds and tells when it is done.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

class ShowImplementationsModel {
  val session = Property<ImplementationViewSessionModel?>(null)
}

val Solution.showImplementationsModel: ShowImplementationsModel get() = getOrCreateExtension(ShowImplementationsModel::class, ::ShowImplementationsModel)

class ImplementationViewSessionModel(val dataContext: DataContextModel?, val completionItemId: Int?, val popupItemId: Int?) {
  val items = ViewableList<ImplementationViewElementModel>()
  val text = Property("")
  val searchDone = OptProperty<Unit>()
  val navigate = Signal<ImplementationViewNavigateToModel>()
}

class ImplementationViewElementModel(
  val id: Int,
  val name: String,
  val presentableText: String,
  val containingFile: RdDocumentId?,
  val startOffset: Int,
  val endOffset: Int,
  val navigationOffset: Int,
  val locationText: String? = null,
  val locationIcon: IconModel? = null,
)

data class ImplementationViewNavigateToModel(val id: Int, val focusEditor: Boolean)

/** What the backend needs of a frontend data context: the file and the caret offset in it. */
data class DataContextModel(val filePath: String?, val caretOffset: Int?)
