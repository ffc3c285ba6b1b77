// Stand-in for the protocol models of code vision: the backend's lens entries sent as highlighters,
// its providers (by id, with the clicks the frontend sends them), and the clicks on lenses that a
// text control sends. Both sides hold the same objects.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

/**
 * Every kind of lens entry extends CodeVisionEntryBase and reaches a text control wrapped in a
 * CodeVisionHighlighterModel. The protocol's settings model maps provider ids to providers, and a
 * click on a lens arrives either on that provider's own signals or, as a ClickInfo that names the
 * provider by string, on the text control's signal.
 */
enum class CodeVisionAnchorKind { Top, Right, NearScroll, EmptySpace, Default }

abstract class CodeVisionRelativeOrdering
class CodeVisionRelativeOrderingAfter(val id: String) : CodeVisionRelativeOrdering()
class CodeVisionRelativeOrderingBefore(val id: String) : CodeVisionRelativeOrdering()
class CodeVisionRelativeOrderingFirst : CodeVisionRelativeOrdering()
class CodeVisionRelativeOrderingLast : CodeVisionRelativeOrdering()

data class CodeVisionEntryExtraActionModel(val displayText: String, val actionId: String?)

abstract class CodeVisionEntryBase(
  val providerId: String,
  val icon: IconModel?,
  val longPresentation: String,
  val tooltip: String,
  val extraActions: List<CodeVisionEntryExtraActionModel>,
)

class TextCodeVisionEntry(val text: String, providerId: String, icon: IconModel?, longPresentation: String, tooltip: String,
                          extraActions: List<CodeVisionEntryExtraActionModel>) :
  CodeVisionEntryBase(providerId, icon, longPresentation, tooltip, extraActions)

class CounterCodeVisionEntry(val count: Int, val text: String, providerId: String, icon: IconModel?, longPresentation: String, tooltip: String,
                             extraActions: List<CodeVisionEntryExtraActionModel>) :
  CodeVisionEntryBase(providerId, icon, longPresentation, tooltip, extraActions)

class RichTextCodeVisionEntry(val text: RichTextModel, providerId: String, icon: IconModel?, longPresentation: String, tooltip: String,
                              extraActions: List<CodeVisionEntryExtraActionModel>) :
  CodeVisionEntryBase(providerId, icon, longPresentation, tooltip, extraActions)

class ZombieCodeVisionEntry(val count: Int, val text: String, providerId: String, icon: IconModel?, longPresentation: String, tooltip: String) :
  CodeVisionEntryBase(providerId, icon, longPresentation, tooltip, emptyList())

class ZeroWidthCodeVisionEntry(providerId: String) : CodeVisionEntryBase(providerId, null, "", "", emptyList())

/** A lens of the backend, sent as a highlighter at its offset. */
class CodeVisionHighlighterModel(
  val codeVisionEntry: CodeVisionEntryBase,
  layer: Int, isExactRange: Boolean, documentVersion: AbstractDocumentVersion, isGreedyToLeft: Boolean, isGreedyToRight: Boolean,
  isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: TextAttributesKeyModel?, id: Long,
  properties: HighlighterProperties, startOffset: Int, endOffset: Int,
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark, textToHighlight,
                     textAttributesKey, id, properties, startOffset, endOffset)

data class ClickPosition(val x: Int, val y: Int, val textControlId: TextControlId?)

data class CodeVisionProviderClickedArguments(val documentId: RdDocumentId, val textRange: RdTextRange, val clickPosition: ClickPosition?)

data class CodeVisionExtraActionClickedArguments(val documentId: RdDocumentId, val textRange: RdTextRange, val actionId: String)

/** A lens provider of the backend. */
class CodeVisionProviderModel(
  val displayName: String,
  val orderingConstraints: List<CodeVisionRelativeOrdering>,
  val anchor: CodeVisionAnchorKind,
  val groupId: String,
  val useClickInfoEvents: Boolean,
) {
  val clicked = Signal<CodeVisionProviderClickedArguments>()
  val extraActionClicked = Signal<CodeVisionExtraActionClickedArguments>()
}

/** The backend's lens providers, by id. */
class CodeVisionSettingsModel {
  val providers = ViewableMap<String, CodeVisionProviderModel>()
}

val IProtocol.codeVisionSettingsModel: CodeVisionSettingsModel
  get() = getOrCreateExtension(CodeVisionSettingsModel::class, ::CodeVisionSettingsModel)

data class LensPoint(val x: Int, val y: Int)

data class ClickInfo(val providerModel: String, val textRange: RdTextRange, val point: LensPoint, val actionId: String?)

/** The clicks on lenses of a text control, for providers that take them there. */
class TextControlCodeVisionModel {
  val clicked = Signal<ClickInfo>()
}

val TextControlModel.codeVisionModel: TextControlCodeVisionModel
  get() = getOrCreateExtension(TextControlCodeVisionModel::class, ::TextControlCodeVisionModel)
