// Stand-in for the protocol model of the backend's action popups: the question hint (such as an
// auto-import question) that the backend asks the frontend to show over a range of an editor, and the
// signal by which the frontend tells that the user accepted it, with the editor's data context.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

enum class PopupActionAnchoring { Above, Right, Under }

class PopupActionModel(
  val textControlId: TextControlId,
  /** The UI state the backend computed the question for. */
  val timestamps: ActionTimestampSetModel,
  val startOffset: Int,
  val endOffset: Int,
  /** Where the hint is shown. */
  val displayOffset: Int,
  val caption: String,
  /** Whether the caption is plain text to escape, else HTML. */
  val escapeAndHighlight: Boolean,
  val icon: IconModel?,
  val anchoring: PopupActionAnchoring,
) {
  val actionExecuted = Signal<DataContextModel>()
}

class ActionPopupSessionModel {
  /** The question shown now; null when there is none. */
  val popupAction = Property<PopupActionModel?>(null)
}
