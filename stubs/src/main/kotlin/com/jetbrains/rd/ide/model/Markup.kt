// Stand-in for the protocol models of markup: the markup model that the frontend adds to a document
// (per project) or a text control, in which the backend adds, updates and removes highlighters by
// id; the kinds of highlighter models; the backend daemon's state of the markup; tooltips asked of
// the backend by highlighter id. Both sides hold the same objects.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesModel
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

abstract class RdMarkupModelBase

/** The markup of a document or text control that has none on the frontend. */
class RdEmptyMarkupModel : RdMarkupModelBase()

/** A document's markup is kept per project; null for the markup of no project. */
data class RdMarkupKey(val projectId: RdProjectId?)

/** A model that the frontend adds to a markup model, found by its key. */
abstract class MarkupModelExtension(val key: String)

/** Something the backend sends along with a highlighter model. */
abstract class HighlighterModelExtension

data class HighlighterElement(val highlighter: HighlighterModel, val extensions: List<HighlighterModelExtension>)

data class HighlighterElements(val elements: List<HighlighterElement>)

data class HighlighterIds(val elements: List<Long>)

class RdMarkupModel(val extensions: List<MarkupModelExtension>) : RdMarkupModelBase() {
  val daemon = RdDaemonModel()

  /** Set by the backend once it serves the markup (tooltips...). */
  val isReady = OptProperty<Boolean>()
  val highlightersAdded = Signal<HighlighterElements>()
  val highlightersUpdated = Signal<HighlighterElements>()
  val highlightersRemoved = Signal<HighlighterIds>()
  val highlightersCleared = Signal<Unit>()
}

enum class BackendDaemonStateEnum { INVALIDATED, IN_PROGRESS_LOCAL, IN_PROGRESS_GLOBAL, HIDDEN, UNSUPPORTED, DISABLED, SUSPENDED, UP_TO_DATE }

enum class BackendHighlightingProgressStateEnum { IDLE, LOCAL_STAGES, GLOBAL_STAGES }

enum class HeavyProcessTypeModel { INDEXING, SYNCING, PROCESSING }

/** How far the backend analyses a file. */
enum class RdHighlightingLevel { NONE, SKIP_INSPECTION, FORCE_HIGHLIGHTING }

data class RdDaemonSettings(val state: RdHighlightingLevel)

/** The backend daemon's work on one markup. */
class RdDaemonModel {
  /** True while the markup is in the protocol (a document's or text control's markup). */
  var isBound: Boolean = false
    private set

  /**
   * Only this call makes the daemon model bound, until the lifetime ends. In rd, a model becomes
   * bound when its parent is bound to a protocol.
   */
  internal fun bindWhile(lifetime: com.jetbrains.rd.util.lifetime.Lifetime) {
    isBound = true
    lifetime.onTermination { isBound = false }
  }
  val state = OptProperty<BackendDaemonStateEnum>()
  val highlightingProgressState = OptProperty<BackendHighlightingProgressStateEnum>()
  val message = Property<String?>(null)
  val heavyProcessType = Property<HeavyProcessTypeModel?>(null)
  val settings = OptProperty<RdDaemonSettings>()

  /** The frontend changed the highlighting level. */
  val stateChanged = Signal<RdHighlightingLevel>()
  val restart = Signal<Unit>()
}

/** The daemon of a solution as a whole. */
class SolutionDaemonModel {
  val invalidateAll = Signal<Unit>()
  val dropAllHighlighters = Signal<Unit>()
}

abstract class HighlighterModel(
  val layer: Int,
  val isExactRange: Boolean,
  val documentVersion: AbstractDocumentVersion,
  val isGreedyToLeft: Boolean,
  val isGreedyToRight: Boolean,
  val isThinErrorStripeMark: Boolean,
  /** The text the highlighter covers, checked by the frontend for verifiable highlighters. */
  val textToHighlight: String?,
  val textAttributesKey: TextAttributesKeyModel?,
  val id: Long,
  val properties: HighlighterProperties,
  val start: Int,
  val end: Int,
) {
  override fun toString() = "${javaClass.simpleName}(id=$id, ${properties.attributeId}, $start..$end)"
}

/** A problem or note of the backend's analysis: its severity and whether it has a tooltip to ask for. */
data class HighlightInfoModel(val severity: String, val isAfterEndOfLine: Boolean, val isFromInjection: Boolean, val hasTooltip: Boolean)

class DefaultHighlighterModel(
  val info: HighlightInfoModel?,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

class CustomStyleHighlighterModel(
  val lightAttributes: TextAttributesModel,
  val darkAttributes: TextAttributesModel,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

class LiveTemplateHighlighterModel(
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

/** A fold region; highlighters of one group fold together. */
class FoldingHighlighterModel(
  val placeholderText: String,
  val collapsedByDefault: Boolean,
  val groupId: Long?,
  val neverExpands: Boolean,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

class GutterMarkHighlighterModel(
  val gutterMarkRenderer: GutterMarkRendererModel,
  val textAttributes: TextAttributesModel?,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

class LineMarkerHighlighterModel(
  val renderer: LineMarkerRendererModel,
  val position: LineMarkerPosition,
  val isActive: Boolean,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

/** The line marker beside a brace matched to the one at the caret. */
class MatchedBraceLineMarkerModel(
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

enum class MethodSeparatorPlacement { TOP, BOTTOM }

class MethodSeparatorHighlighterModel(
  val placement: MethodSeparatorPlacement,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

/** An occurrence of the symbol at the caret; [flags] tell what makes it go. */
class OccurrenceHighlighterModel(
  val flags: Int,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

enum class FileAnnotationType { ERROR, WARN, INFO }

/** A note about the whole file, shown above its editor. */
class FileAnnotationHighlighterModel(
  val description: String,
  val type: FileAnnotationType,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

enum class InlayPlacement { INLINE, AFTER_LINE_END, ABOVE_LINE, BELOW_LINE }

/** How a hint inlay shows and what it offers. */
data class InlayProperties @JvmOverloads constructor(
  val inPushToHintMode: Boolean = false,
  val isBackgroundTransparent: Boolean = false,
  val hasInteractionController: Boolean = false,
  val hasQuickAction: Boolean = false,
  val isCtrlNotRequiredForAction: Boolean = false,
  val blockInlayProperties: BlockInlayProperties? = null,
)

enum class BlockInlayIconDockingPosition { TOP_LEFT, LEFT_TOP, LEFT_BOTTOM, LEFT_CENTER, BOTTOM_LEFT }

/** The shape of a hint inlay above or below a line. */
data class BlockInlayProperties(
  val iconSizeScaleFactor: Double,
  val indentStrategy: BlockInlayIndentStrategy,
  val indentWidthInCharacters: Int,
  val extraLinesAbove: Int,
  val extraLinesBelow: Int,
  val iconDockingPosition: BlockInlayIconDockingPosition,
)

enum class BlockInlayIndentStrategy { INDENT_SPECIFIED_CHARACTERS_NUMBER, ATTACH_TO_FIRST_NON_BLANK_CHARACTER }

/** A hint shown in the text at its offset (start = end). */
class HintInlayHighlighterModel(
  val placement: InlayPlacement,
  val relatesToPrecedingText: Boolean,
  val priority: Int,
  val text: RichTextModel,
  val icon: IconModel?,
  val inlayProperties: InlayProperties,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

abstract class InlayConstraintsModel {
  abstract val relatesToPrecedingText: Boolean
}

data class HorizontalConstraintsModel(val priority: Int, override val relatesToPrecedingText: Boolean, val placedAtTheEndOfLine: Boolean) : InlayConstraintsModel()

data class BlockConstrainsModel(val priority: Int, override val relatesToPrecedingText: Boolean, val showAbove: Boolean, val showWhenFolded: Boolean) :
  InlayConstraintsModel()

/** The presentation tree of an inlay, as the backend built it. */
data class InlayPresentationRootModel(val presentation: InlayPresentationModel)

abstract class InlayPresentationModel

/** A part that wraps another one. */
abstract class BaseStaticDelegatePresentationModel(val presentation: InlayPresentationModel) : InlayPresentationModel()

data class TextInlayPresentationModel(val text: String, val isSmall: Boolean) : InlayPresentationModel()
data class SequencePresentationModel(val presentations: List<InlayPresentationModel>) : InlayPresentationModel()
data class TextPlaceholderPresentationModel(val length: Int, val isSmall: Boolean) : InlayPresentationModel()
data class SpacePresentationModel(val width: Int, val height: Int) : InlayPresentationModel()
class IconPresentationModel(val icon: IconModel) : InlayPresentationModel()
class ScaledIconPresentationModel(val icon: IconModel, val isSmall: Boolean) : InlayPresentationModel()
class ScaleAwareIconPresentationModel(val icon: IconModel, val fontShift: Int) : InlayPresentationModel()

/** The backend hears of the mouse on this part. */
class ChangeOnMouseEventPresentationModel(presentation: InlayPresentationModel) : BaseStaticDelegatePresentationModel(presentation)
data class CursorModel(val type: Int)
class WithCursorOnHoverPresentationModel(val cursor: CursorModel, presentation: InlayPresentationModel) : BaseStaticDelegatePresentationModel(presentation)
open class DynamicInsetPresentationModel(presentation: InlayPresentationModel) : BaseStaticDelegatePresentationModel(presentation)
class CenteredDynamicInsetPresentationModel(val left: Int, presentation: InlayPresentationModel) : DynamicInsetPresentationModel(presentation)
class TextDynamicInsetPresentationModel(val isSmall: Boolean, presentation: InlayPresentationModel) : DynamicInsetPresentationModel(presentation)
class RoundCornersDynamicInsetPresentationModel(val rightCornerRadius: Int, presentation: InlayPresentationModel) : DynamicInsetPresentationModel(presentation)
data class AttributesFlagsModel(val skipEffects: Boolean, val skipBackground: Boolean, val isDefault: Boolean)
class WithAttributesPresentationModel(val textAttributes: String, val flags: AttributesFlagsModel, presentation: InlayPresentationModel) :
  BaseStaticDelegatePresentationModel(presentation)
class PillWithBackgroundPresentationModel(val backgroundAlpha: Float, presentation: InlayPresentationModel) : BaseStaticDelegatePresentationModel(presentation)
class RoundWithBackgroundPresentationModel(val backgroundAlpha: Float, presentation: InlayPresentationModel) : BaseStaticDelegatePresentationModel(presentation)
class RoundWithBackgroundBorderedPresentationModel(val borderWidth: Int, presentation: InlayPresentationModel) : BaseStaticDelegatePresentationModel(presentation)
class InsetPresentationModel(val left: Int, val right: Int, val top: Int, val down: Int, presentation: InlayPresentationModel) :
  BaseStaticDelegatePresentationModel(presentation)
class ScaledInsetPresentationModel(val left: Int, val right: Int, val top: Int, val down: Int, presentation: InlayPresentationModel) :
  BaseStaticDelegatePresentationModel(presentation)
/** A colour of the protocol's. */
typealias AbstractColor = RdColor

data class PaddingModel(val left: Int, val right: Int, val top: Int, val bottom: Int)
data class RoundedCornersModel(val arcWidth: Int, val arcHeight: Int)
class ScaledContainerPresentationModel(val padding: PaddingModel?, val roundedCorners: RoundedCornersModel?, val background: AbstractColor?,
                                       val backgroundAlpha: Float, presentation: InlayPresentationModel) : BaseStaticDelegatePresentationModel(presentation)
class LineCenteredInsetModel(presentation: InlayPresentationModel) : BaseStaticDelegatePresentationModel(presentation)
class TextMetricsStorageCheckpointPresentationModel(presentation: InlayPresentationModel) : BaseStaticDelegatePresentationModel(presentation)

data class PointModel(val x: Int, val y: Int)

/** A mouse event on a part of an inlay's presentation that the backend listens to. */
data class InlayPresentationMouseEvent(val highlighterId: Long, val event: MouseEventModel, val point: PointModel)

/** What the frontend tells the backend of its editor's presentation inlays. */
class InlayWithPresentationEventsModel(key: String) : MarkupModelExtension(key) {
  val mouseClicked = Signal<InlayPresentationMouseEvent>()
  val mouseMoved = Signal<InlayPresentationMouseEvent>()
  val mouseExited = Signal<Long>()
}

/** An inlay placed by its constraints. */
open class ConstrainedInlayHighlighterModel(
  val presentation: InlayPresentationRootModel,
  val constraints: InlayConstraintsModel,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

abstract class TooltipModel

/** The backend could not compute the tooltip yet. */
class NotCalculatedTooltipModel : TooltipModel()

data class StringTooltipModel(val text: String?) : TooltipModel()

data class HtmlStringTooltipModel(val htmlText: String, val description: String?) : TooltipModel()

data class RichTooltipModel(val richText: RichTextModel) : TooltipModel()

/** The frontend asks the tooltip of a highlighter by its id; the backend answers. */
class TooltipProviderModel(key: String) : MarkupModelExtension(key) {
  val getTooltip = RdCall<Long, TooltipModel>()
}

/** A doc comment that the frontend may show rendered: its id owns the rendered text of a [DocRenderFoldingModel]. */
class DocRenderHighlighterModel(
  val gutterMarkRenderer: GutterMarkRendererModel?,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

/** The rendered text of the doc comment of [ownerId], folding its lines. */
class DocRenderFoldingModel(
  val textToRender: String?,
  val ownerId: Long,
  val gutterMarkRenderer: GutterMarkRendererModel?,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

/** An indent guide at [indentLevel] characters of its start line, over the lines of its range. */
class IndentGuideHighlighterModel(
  val indentLevel: Int,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

/** A component of the backend's shown in a block inlay ([BlockInlayComponentsModel] holds it by the highlighter's id). */
class BlockInlayHighlighterModel(
  val showAbove: Boolean,
  val fullWidth: Boolean,
  val priority: Int,
  val focusOnShow: Boolean,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

/** The backend's components of an editor's block inlays, by highlighter id. */
class BlockInlayComponentsModel(key: String) : MarkupModelExtension(key) {
  val blockInlayComponents = com.jetbrains.rd.util.reactive.ViewableMap<Long, com.jetbrains.ide.model.uiautomation.BeControl>()
}

/** A piece of inline-completion text, in its colours. */
data class InlineCompletionTextBlock(val text: String, val attributes: TextAttributesModel)

/** Inline-completion text: at the offset in the line ([isSuffix]), or as lines below it. */
class CompletionSuffixInlayHighlighterModel(
  val blocks: List<InlineCompletionTextBlock>,
  val isSuffix: Boolean,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

/** Whether an editor has an inline-completion session, and the frontend's Escape to end it. */
class InlineCompletionEventsModel(key: String) : MarkupModelExtension(key) {
  val hasInlineCompletionSession = Property(false)
  val escapeInlineCompletion = Signal<Unit>()
}

/** A debugger's value shown after the end of a line. */
class InlineDebugRendererModel(
  val coloredText: RichTextModel,
  val isInExecutionPointHighlight: Boolean,
  val isCustomNode: Boolean,
  val isErrorMessage: Boolean,
  val specialRenderId: String,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

/** A mouse event on an inlay that the backend hears of. */
abstract class InlayMouseEvent

enum class DebugClickArea { TEXT, REMOVE_WATCH }

data class DebugMouseClickedEventModel(val area: DebugClickArea, val id: Long) : InlayMouseEvent()

/** The mouse events on an editor's inlays that the backend hears of. */
class MouseTrackingInlayExtensionModel(key: String) : MarkupModelExtension(key) {
  val sendMouseEvent = Signal<InlayMouseEvent>()
}

/** One declarative hint: its text nodes, those with [DeclarativeHintNodeModel.clickable] send a click to the backend. */
data class DeclarativeHintModel(val nodes: List<DeclarativeHintNodeModel>)
data class DeclarativeHintNodeModel(val text: String, val clickable: Boolean)

/** Declarative hints shown in the text at the highlighter's offset (start = end). */
class DeclarativeInlayHighlighterModel(
  val hints: List<DeclarativeHintModel>,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, start: Int, end: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, start, end)

/** What the frontend tells the backend of the clicks on a hint of the highlighter ([rangeMarkerId]). */
sealed class DeclarativeHintEvent
data class DeclarativeHintActionInvokedEvent(val nodeIndex: Byte, val mouseEvent: MouseEventModel, val rangeMarkerId: Long, val hintIndex: Int) :
  DeclarativeHintEvent()
data class DeclarativeHintOpenMenuEvent(val mouseEvent: MouseEventModel, val rangeMarkerId: Long, val hintIndex: Int) : DeclarativeHintEvent()

class DeclarativeInlayHintEventsModel(key: String) : MarkupModelExtension(key) {
  val sendEvent = Signal<DeclarativeHintEvent>()
}
