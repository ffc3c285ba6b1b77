// Stand-in for the protocol models of parameter info: per text control, the backend's parameter info
// session (its first context, its current one) and the signatures it shows.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.VoidSignal

/** The text control's parameter info session, while the backend has one. */
class ParameterInfoModel {
  val parameterInfo = Property<ParameterInfoContextsModel?>(null)
}

val TextControlModel.parameterInfoModel: ParameterInfoModel get() = getOrCreateExtension(ParameterInfoModel::class, ::ParameterInfoModel)

/** A session: its first context, the current one, and the frontend's word that it closed the hint by the context. */
class ParameterInfoContextsModel(val initialContext: ParameterInfoContext) {
  val context = OptProperty<ParameterInfoContext>()
  val hintContextuallyDisposed = VoidSignal()
}

/** The range of a parameter list. */
data class ParameterInfoRange(val from: Int, val to: Int)

/** The signatures at a parameter list, the one that matches the arguments, and whether to show them. */
data class ParameterInfoContext(
  val range: ParameterInfoRange,
  val items: List<SignatureItemModel>,
  val matchedSignature: Int?,
  val suppressSuggestion: Boolean,
  val isForcedByUser: Boolean,
)

abstract class SignatureItemModel {
  abstract val currentArgumentIdx: Int
}

/** A signature as text, with the range of each parameter in it. */
data class SignatureItem(
  val text: String,
  val startParamOffsets: List<Int>,
  val endParamOffsets: List<Int>,
  override val currentArgumentIdx: Int,
  val isDisabled: Boolean,
  val isDeprecated: Boolean,
) : SignatureItemModel()

data class RichTextSignature(val lines: List<String>)

data class RichTextRawSignatureItem(
  val signature: RichTextSignature,
  val description: RichTextSignature?,
  override val currentArgumentIdx: Int,
  val isDisabled: Boolean,
  val isDeprecated: Boolean,
) : SignatureItemModel()

data class HtmlRawSignatureItem(val htmlText: String, override val currentArgumentIdx: Int) : SignatureItemModel()

data class ParameterPresentation(val nameAndTypeHtml: String, val defaultValueHtml: String?, val isMismatched: Boolean)

data class RawSignaturePresentationItem(
  val parameters: List<ParameterPresentation>,
  val separator: String,
  override val currentArgumentIdx: Int,
  val isDeprecated: Boolean,
) : SignatureItemModel()
