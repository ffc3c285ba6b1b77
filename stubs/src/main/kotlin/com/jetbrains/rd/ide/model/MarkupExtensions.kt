// Stand-in for the protocol models that the frontend adds to markup models and that highlighter
// models carry: gutter marks (their renderer, clicks, hovers and drags), line markers and their
// renderers, the folding events of an editor, markup diagnostics, and the hint of a construct whose
// brace is not in the text (asked by the indent guide's highlighter id).
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal

enum class AlignmentModel { LINE_NUMBERS, LEFT, RIGHT, CENTER }

/** A gutter icon: its icon, what kind of backend item it stands for and its priority, and its actions. */
data class GutterMarkRendererModel(
  val icon: IconModel,
  val kind: RdPopupMenuItemKind,
  val priority: List<Long>,
  val isNavigatable: Boolean,
  val alignment: AlignmentModel,
  val supportsDnD: Boolean,
  val leftAction: PresentationModel?,
  val middleAction: PresentationModel?,
  val rightAction: PresentationModel?,
  val popupGroup: PresentationModel?,
)

/** The offsets are those of the line part around the clicked mark. */
data class RdGutterExecutionRequest(val id: Long, val startOffset: Int, val endOffset: Int)

enum class HoverEventType { Start, End }

data class RdGutterHoverRequest(val id: Long, val hoverEvent: HoverEventType)

data class DndCopyArgs(val id: Long, val line: Int, val fileId: RdFileId?, val actionId: Int)

class GutterMarkActionModel(key: String) : MarkupModelExtension(key) {
  val leftClick = Signal<RdGutterExecutionRequest>()
}

class GutterMarkHoverModel(key: String) : MarkupModelExtension(key) {
  val hover = Signal<RdGutterHoverRequest>()
}

class GutterMarkDnDModel(key: String) : MarkupModelExtension(key) {
  val copy = Signal<DndCopyArgs>()
  val remove = Signal<Long>()
}

enum class LineMarkerPosition { LEFT, RIGHT, CUSTOM }

enum class MouseButtonKind { BUTTON1, BUTTON2, BUTTON3 }

data class LineMarkerActionEvent(val id: Long, val button: MouseButtonKind)

class LineMarkerActionModel(key: String) : MarkupModelExtension(key) {
  val click = Signal<LineMarkerActionEvent>()
}

/** How a line marker is painted: by the frontend's renderer of [rendererId]. */
abstract class LineMarkerRendererModel(val rendererId: String)

class DefaultLineMarkerRendererModel(
  rendererId: String,
  val rendererTextAttributesKey: TextAttributesKeyModel?,
  val thickness: Int,
  val deepness: Int,
) : LineMarkerRendererModel(rendererId)

class FillingLineMarkerRendererModel(
  rendererId: String,
  val icon: IconModel?,
  val rendererTextAttributesKey: TextAttributesKeyModel,
  val maxWidth: Int?,
) : LineMarkerRendererModel(rendererId)

data class FoldRegionStateChangeEvent(val id: Long, val isExpanded: Boolean)

/** The folding of an editor: set while the backend sends its first foldings; the folds the user expands or collapses. */
class CodeFoldingEventsModel(key: String) : MarkupModelExtension(key) {
  val foldInitializationInProgress = OptProperty<Boolean>()
  val foldRegionsStatesChanged = Signal<List<FoldRegionStateChangeEvent>>()
}

/** The backend's own view of a markup, for diagnostics. */
class MarkupDiagnostics(key: String) : MarkupModelExtension(key) {
  val isDebugMode = OptProperty<Boolean>()
  val dumpAllHighlighters = RdCall<Int, HighlighterElements>()
}

/** New rendered text of the doc comment of highlighter [id]. */
data class TextUpdateModel(val id: Long, val text: String?)

/** A link of a rendered doc (of the fold region [regionId]) to go to. */
data class DocRenderNavigateEventModel(val regionId: Long, val url: String)

/** Rendered docs of an editor's markup: the backend's new texts, the frontend's link navigations. */
class DocRenderExtModel(key: String) : MarkupModelExtension(key) {
  val updateRegions = Signal<List<TextUpdateModel>>()
  val navigate = Signal<DocRenderNavigateEventModel>()
}

/** Rendered docs of a document's markup. */
class DocRenderDocumentExtModel(key: String) : MarkupModelExtension(key)

/** The range of the construct start an indent guide belongs to; null for none. */
data class InvisibleBraceHintModel(val hintRange: RdTextRange?)

class InvisibleBraceHintProviderModel(key: String) : MarkupModelExtension(key) {
  val getInvisibleBraceHint = RdCall<Long, InvisibleBraceHintModel?>()
}
