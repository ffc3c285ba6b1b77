/*
 * Converts protocol presentation models into platform InlayPresentation trees and sends mouse
 * events on them back to the backend. toPresentation walks the model recursively and maps each
 * known kind to a platform presentation; any unknown or unconvertible node yields null, which
 * drops the whole inlay. The support class creates a handler per editor, while the user-data
 * property, the events-model accessor and the move helper are shared with the handler and the
 * inlay adapter.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.InlayPresentationFactory
import com.intellij.codeInsight.hints.presentation.AbstractRoundWithBackgroundPresentation
import com.intellij.codeInsight.hints.presentation.CenteredInsetValueProvider
import com.intellij.codeInsight.hints.presentation.DynamicInsetPresentation
import com.intellij.codeInsight.hints.presentation.IconPresentation
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.InlayTextMetricsStorage
import com.intellij.codeInsight.hints.presentation.InsetPresentation
import com.intellij.codeInsight.hints.presentation.InsetValueProvider
import com.intellij.codeInsight.hints.presentation.PillWithBackgroundPresentation
import com.intellij.codeInsight.hints.presentation.RoundCornersInsetValueProvider
import com.intellij.codeInsight.hints.presentation.RoundWithBackgroundBorderedPresentation
import com.intellij.codeInsight.hints.presentation.RoundWithBackgroundPresentation
import com.intellij.codeInsight.hints.presentation.ScaleAwarePresentationFactory
import com.intellij.codeInsight.hints.presentation.ScaledIconPresentation
import com.intellij.codeInsight.hints.presentation.SequencePresentation
import com.intellij.codeInsight.hints.presentation.SpacePresentation
import com.intellij.codeInsight.hints.presentation.StaticDelegatePresentation
import com.intellij.codeInsight.hints.presentation.TextInlayPresentation
import com.intellij.codeInsight.hints.presentation.TextInsetValueProvider
import com.intellij.codeInsight.hints.presentation.TextMetricsStorageCheckpointPresentation
import com.intellij.codeInsight.hints.presentation.TextPlaceholderPresentation
import com.intellij.codeInsight.hints.presentation.WithAttributesPresentation
import com.intellij.codeInsight.hints.presentation.WithCursorOnHoverPresentation
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.AbstractColor
import com.jetbrains.rd.ide.model.BaseStaticDelegatePresentationModel
import com.jetbrains.rd.ide.model.CenteredDynamicInsetPresentationModel
import com.jetbrains.rd.ide.model.ChangeOnMouseEventPresentationModel
import com.jetbrains.rd.ide.model.ComponentRect
import com.jetbrains.rd.ide.model.ConstrainedInlayHighlighterModel
import com.jetbrains.rd.ide.model.DynamicInsetPresentationModel
import com.jetbrains.rd.ide.model.IconPresentationModel
import com.jetbrains.rd.ide.model.InlayPresentationModel
import com.jetbrains.rd.ide.model.InlayPresentationMouseEvent
import com.jetbrains.rd.ide.model.InlayWithPresentationEventsModel
import com.jetbrains.rd.ide.model.InsetPresentationModel
import com.jetbrains.rd.ide.model.LineCenteredInsetModel
import com.jetbrains.rd.ide.model.MouseEventModel
import com.jetbrains.rd.ide.model.PillWithBackgroundPresentationModel
import com.jetbrains.rd.ide.model.PointModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.RoundCornersDynamicInsetPresentationModel
import com.jetbrains.rd.ide.model.RoundWithBackgroundBorderedPresentationModel
import com.jetbrains.rd.ide.model.RoundWithBackgroundPresentationModel
import com.jetbrains.rd.ide.model.ScaleAwareIconPresentationModel
import com.jetbrains.rd.ide.model.ScaledContainerPresentationModel
import com.jetbrains.rd.ide.model.ScaledIconPresentationModel
import com.jetbrains.rd.ide.model.ScaledInsetPresentationModel
import com.jetbrains.rd.ide.model.SequencePresentationModel
import com.jetbrains.rd.ide.model.SpacePresentationModel
import com.jetbrains.rd.ide.model.TextDynamicInsetPresentationModel
import com.jetbrains.rd.ide.model.TextInlayPresentationModel
import com.jetbrains.rd.ide.model.TextMetricsStorageCheckpointPresentationModel
import com.jetbrains.rd.ide.model.TextPlaceholderPresentationModel
import com.jetbrains.rd.ide.model.WithAttributesPresentationModel
import com.jetbrains.rd.ide.model.WithCursorOnHoverPresentationModel
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.platform.util.userData
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension.Companion.getExtension
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport
import com.jetbrains.rdclient.ui.bindableUi.views.utils.toCursor
import java.awt.Point
import java.awt.event.MouseEvent

/**
 * Handlers exist only per editor; the document variant always returns null.
 */
open class FrontendInlayWithPresentationModelSupport: IProtocolHighlighterModelSupport {
  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, document: Document): IProtocolHighlighterModelHandler? {
    return null
  }

  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, editor: Editor): IProtocolHighlighterModelHandler? {
    // Editors of any other class fail this cast with ClassCastException.
    editor as EditorImpl
    val model = markupModel.inlayWithPresentationEventsModel
    return FrontendInlayWithPresentationModelHandler(editor, project, model)
  }
}

/**
 * Written by the presentation-model handler and read, then disposed and cleared, in the inlay
 * adapter's beforeBulkRemove.
 */
var RangeHighlighter.inlay: Inlay<*>? by userData()

val RdMarkupModel.inlayWithPresentationEventsModel: InlayWithPresentationEventsModel
  get() = getExtension(InlayEventsModelExtension.INLAY_WITH_PRESENTATION_EVENTS_MODEL_EXTENSION_KEY)

/**
 * True when a mouse-event model can be reached through static delegates and sequences. Other
 * wrappers stop the search and count as false. For example, ChangeOnMouseEvent(Sequence[Text,
 * ChangeOnMouseEvent(Text)]) finds the inner one, so only the inner one fires events.
 */
private fun shouldSendEvents(model: InlayPresentationModel): Boolean {
  return when (model) {
    is ChangeOnMouseEventPresentationModel -> true
    is BaseStaticDelegatePresentationModel -> shouldSendEvents(model.presentation)
    is SequencePresentationModel -> {
      model.presentations.any {
        shouldSendEvents(it)
      }
    }
    else -> false
  }
}

/**
 * Copies every field unchanged except the two offsets.
 */
fun ConstrainedInlayHighlighterModel.move(startOffset: Int, endOffset: Int): ConstrainedInlayHighlighterModel =
  ConstrainedInlayHighlighterModel(
    presentation, constraints, layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight,
    isThinErrorStripeMark, textToHighlight, textAttributesKey, id, properties, startOffset, endOffset
  )

/**
 * Recurses into wrapped models before wrapping the result; a null from any child is returned
 * straight up, so one unsupported node anywhere drops the whole tree.
 */
internal fun toPresentation(
  model: InlayPresentationModel,
  textMetricsStorage: InlayTextMetricsStorage,
  highlighterId: Long,
  inlayEventsModel: InlayWithPresentationEventsModel,
  scaleFactory: ScaleAwarePresentationFactory,
): InlayPresentation? {
  return when (model) {
    is ChangeOnMouseEventPresentationModel -> {
      val presentation = toPresentation(model.presentation, textMetricsStorage, highlighterId, inlayEventsModel, scaleFactory) ?: return null
      // Set when a nested part already forwards events, so the same event is not sent twice.
      val shouldNotSend = shouldSendEvents(model.presentation)
      return FrontendInlayWithPresentationModelSupportToPresentationClosure(presentation, shouldNotSend, inlayEventsModel, model, highlighterId)
    }
    is WithCursorOnHoverPresentationModel -> {
      val presentation = toPresentation(model.presentation, textMetricsStorage, highlighterId, inlayEventsModel, scaleFactory) ?: return null
      WithCursorOnHoverPresentation(presentation, model.cursor.toCursor(), scaleFactory.editor)
    }
    is TextInlayPresentationModel -> TextInlayPresentation(textMetricsStorage, model.isSmall, model.text)
    is SequencePresentationModel -> {
      // The return inside map leaves toPresentation, so one unconvertible child drops the entire
      // sequence.
      val list = model.presentations.map {
        toPresentation(it, textMetricsStorage, highlighterId, inlayEventsModel, scaleFactory) ?: return null
      }
      SequencePresentation(list)
    }
    is TextPlaceholderPresentationModel -> {
      TextPlaceholderPresentation(model.length, textMetricsStorage, model.isSmall)
    }
    is SpacePresentationModel -> {
      SpacePresentation(model.width, model.height)
    }
    is DynamicInsetPresentationModel -> {
      val presentation = toPresentation(model.presentation, textMetricsStorage, highlighterId, inlayEventsModel, scaleFactory) ?: return null
      val valueProvider: InsetValueProvider = when (model) {
        is CenteredDynamicInsetPresentationModel ->
          CenteredInsetValueProvider(presentation, textMetricsStorage, model.left)
        is TextDynamicInsetPresentationModel ->
          // `left` parameter is `ignored`
          TextInsetValueProvider(textMetricsStorage, model.isSmall)
        is RoundCornersDynamicInsetPresentationModel ->
          RoundCornersInsetValueProvider(presentation, model.rightCornerRadius)
        else ->
          FrontendInlayWithPresentationModelSupportToPresentationValueProviderClosure(textMetricsStorage)
      }

      DynamicInsetPresentation(presentation, valueProvider)
    }
    is WithAttributesPresentationModel -> {
      val presentation = toPresentation(model.presentation, textMetricsStorage, highlighterId, inlayEventsModel, scaleFactory) ?: return null
      // Looked up by its external name from the model.
      val key: TextAttributesKey = TextAttributesKey.find(model.textAttributes) // todo default value?
      WithAttributesPresentation(presentation, key, textMetricsStorage.editor, WithAttributesPresentation.AttributesFlags()
        .withSkipEffects(model.flags.skipEffects)
        .withSkipBackground(model.flags.skipBackground)
        .withIsDefault(model.flags.isDefault)
      )
    }
    is PillWithBackgroundPresentationModel -> {
      val presentation = toPresentation(model.presentation, textMetricsStorage, highlighterId, inlayEventsModel, scaleFactory) ?: return null
      PillWithBackgroundPresentation(presentation, null, model.backgroundAlpha)
    }
    is RoundWithBackgroundPresentationModel -> {
      val presentation = toPresentation(model.presentation, textMetricsStorage, highlighterId, inlayEventsModel, scaleFactory) ?: return null
      // Fixed 8 x 8 corner arcs, the same values the inlay adapter uses for block inlays.
      RoundWithBackgroundPresentation(presentation, 8, 8, null, model.backgroundAlpha)
    }
    is RoundWithBackgroundBorderedPresentationModel -> {
      // The bordered kind needs a rounded-background presentation inside; any other inner kind, or
      // null, yields null.
      val presentation = toPresentation(model.presentation, textMetricsStorage, highlighterId, inlayEventsModel, scaleFactory)
      RoundWithBackgroundBorderedPresentation(presentation as? AbstractRoundWithBackgroundPresentation ?: return null,
                                              null, model.borderWidth)

    }
    is InsetPresentationModel -> {
      val presentation = toPresentation(model.presentation, textMetricsStorage, highlighterId, inlayEventsModel, scaleFactory) ?: return null
      InsetPresentation(presentation, model.left, model.right, model.top, model.down)
    }
    is ScaledIconPresentationModel -> ScaledIconPresentation(textMetricsStorage, model.isSmall, model.icon.fromModel(),
                                                             textMetricsStorage.editor.component)
    is IconPresentationModel -> IconPresentation(model.icon.fromModel(), textMetricsStorage.editor.component)
    is ScaledInsetPresentationModel -> {
      val presentation = toPresentation(model.presentation, textMetricsStorage, highlighterId, inlayEventsModel, scaleFactory) ?: return null
      // Built by the scale-aware factory, unlike the plain InsetPresentation above.
      scaleFactory.inset(presentation, model.left, model.right, model.top, model.down)
    }
    is ScaledContainerPresentationModel -> {
      val presentation = toPresentation(model.presentation, textMetricsStorage, highlighterId, inlayEventsModel, scaleFactory)
                         ?: return null
      // Maps the model's sides in the order left, right, top, bottom, which is the constructor
      // order of Padding.
      val padding: InlayPresentationFactory.Padding? = model.padding?.let { InlayPresentationFactory.Padding(it.left, it.right, it.top,
                                                                                                             it.bottom) }
      val roundedCorners: InlayPresentationFactory.RoundedCorners? = model.roundedCorners?.let {
        InlayPresentationFactory.RoundedCorners(it.arcWidth, it.arcHeight)
      }
      val background: AbstractColor? = model.background

      scaleFactory.container(presentation,
                             padding,
                             roundedCorners,
                             background?.toColor(),
                             model.backgroundAlpha)
    }
    is LineCenteredInsetModel -> {
      val presentation = toPresentation(model.presentation, textMetricsStorage, highlighterId, inlayEventsModel, scaleFactory) ?: return null
      scaleFactory.lineCentered(presentation)
    }
    is ScaleAwareIconPresentationModel -> {
      scaleFactory.icon(model.icon.fromModel(), "icon_image", model.fontShift) // todo: specify functional name
    }
    is TextMetricsStorageCheckpointPresentationModel -> {
      val presentation: InlayPresentation = toPresentation(model.presentation,
                                                           textMetricsStorage, highlighterId, inlayEventsModel, scaleFactory)
                                            ?: return null
      TextMetricsStorageCheckpointPresentation(textMetricsStorage, presentation)
    }
    is BaseStaticDelegatePresentationModel -> {
      val presentation = toPresentation(model.presentation, textMetricsStorage, highlighterId, inlayEventsModel, scaleFactory) ?: return null
      FrontendInlayWithPresentationModelSupportToPresentationClosure5(presentation)
    }
    else -> {
      // An unknown model kind yields null, which the callers propagate up to the root.
      null
    }
  }
}


/**
 * Carries the event id, modifiers, click count, button and the component's id for the current
 * session, or null without a component. Both positions are sent as -1, and both rects as (-1, -1,
 * -1, -1).
 */
internal fun MouseEvent.toModel(): MouseEventModel {
  val dummyRect = ComponentRect(-1, -1, -1, -1)
  return MouseEventModel(id, modifiers, -1, -1, clickCount, button, dummyRect, dummyRect,
                         component?.let { ConverterStorage.getComponentId(it, ClientSessionsUtil.getCurrentSession(application)) })
}

/**
 * Ignores the point and always produces (-1, -1).
 */
internal fun Point.toModel() = PointModel(-1, -1)

/**
 * The part the backend listens to: mouse clicks and moves over it, and the mouse leaving it, go to
 * the backend as events of the highlighter, unless a part inside sends them itself (shouldNotSend).
 */
private class FrontendInlayWithPresentationModelSupportToPresentationClosure(
  presentation: InlayPresentation,
  private val shouldNotSend: Boolean,
  private val inlayEventsModel: InlayWithPresentationEventsModel,
  private val model: ChangeOnMouseEventPresentationModel,
  private val highlighterId: Long,
) : StaticDelegatePresentation(presentation) {
  // super runs first, so the wrapped presentation still handles the event before it is forwarded.
  override fun mouseClicked(event: MouseEvent, translated: Point) {
    super.mouseClicked(event, translated)
    if (!shouldNotSend) inlayEventsModel.mouseClicked.fire(InlayPresentationMouseEvent(highlighterId, event.toModel(), translated.toModel()))
  }

  override fun mouseMoved(event: MouseEvent, translated: Point) {
    super.mouseMoved(event, translated)
    if (!shouldNotSend) inlayEventsModel.mouseMoved.fire(InlayPresentationMouseEvent(highlighterId, event.toModel(), translated.toModel()))
  }

  // Only the highlighter id is sent for an exit.
  override fun mouseExited() {
    super.mouseExited()
    if (!shouldNotSend) inlayEventsModel.mouseExited.fire(highlighterId)
  }
}

/**
 * The insets of a dynamic inset of a kind without its own provider: none.
 */
private class FrontendInlayWithPresentationModelSupportToPresentationValueProviderClosure(val textMetricsStorage: InlayTextMetricsStorage) : InsetValueProvider

/**
 * A wrapper of a kind without its own part: shows what it wraps as it is.
 */
private class FrontendInlayWithPresentationModelSupportToPresentationClosure5(presentation: InlayPresentation) : StaticDelegatePresentation(presentation)
