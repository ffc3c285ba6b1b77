// Stand-in for the protocol model of an editor's gutter: the text annotations the backend provides
// beside the lines, and the custom line numbers it gives; the frontend asks for the lines it shows.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

enum class CustomLineNumbers { NONE, PRIMARY, BOTH }

/** A range of a document as of its version. */
data class DocumentPositionInfo(val docVersion: AbstractDocumentVersion, val range: RdTextRange)

/** What the backend tells of the lines from [startOffset] to [endOffset]. */
abstract class GutterLineStateModel {
  abstract val startOffset: Int
  abstract val endOffset: Int
}

/** The text a provider shows beside a line, and its tooltip. */
data class LineAnnotationPersistenceModel(val text: String?, val tooltip: String?)

data class LineAnnotationStateModel(
  val providerId: Int,
  val annotationPersistence: LineAnnotationPersistenceModel,
  override val startOffset: Int,
  override val endOffset: Int,
) : GutterLineStateModel()

data class LineNumbersStateModel(
  val primaryLineNumber: String?,
  val additionalLineNumber: String?,
  override val startOffset: Int,
  override val endOffset: Int,
) : GutterLineStateModel()

/** The lines' states as of the document version; with custom line numbers, the widest numbers of each column. */
data class GutterLinesModel(
  val docVersion: AbstractDocumentVersion,
  val lineList: List<GutterLineStateModel>,
  val primaryMaxLine: String? = null,
  val additionalMaxLine: String? = null,
)

data class DoProviderActionData(val providerId: Int, val positionInfo: DocumentPositionInfo)

class EditorGutterTextAnnotationsModel {
  val onProviderAdded = Signal<Int>()
  val onProviderRemoved = Signal<Int>()
  val customLineNumbers = Property(CustomLineNumbers.NONE)
  val getLinesAnnotations = RdCall<DocumentPositionInfo, GutterLinesModel>()
  val getCustomLineNumbers = RdCall<DocumentPositionInfo, GutterLinesModel>()
  /** The user clicked a provider's annotation of a line. */
  val doProviderAction = Signal<DoProviderActionData>()
}

class RdGutterModel {
  /** Set by the frontend once it handles the text control's gutter. */
  val textAnnotationsModel = Property<EditorGutterTextAnnotationsModel?>(null)
}

val TextControlModel.rdGutterModel: RdGutterModel get() = getOrCreateExtension(RdGutterModel::class, ::RdGutterModel)
