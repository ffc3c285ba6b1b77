// Stand-in for the protocol models of Find in Files: the frontend sets a session with what to find,
// the backend sends each usage it finds and tells when it is done; the frontend asks to go to a usage.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

class FindInProjectModel {
  val session = Property<RdFindInProjectSession?>(null)
  val navigate = Signal<RdFindInProjectNavigation>()
  /** The file masks the backend's projects use. */
  val fileMasks = ViewableList<String>()
}

val Solution.findInProjectModel: FindInProjectModel get() = getOrCreateExtension(FindInProjectModel::class, ::FindInProjectModel)

data class RdFindInProjectModel(
  val stringToFind: String,
  val isWholeWordsOnly: Boolean,
  val isRegularExpressions: Boolean,
  val isCaseSensitive: Boolean,
  val isProjectScope: Boolean,
  val fileFilter: String?,
  val moduleName: String?,
  val searchContext: String,
)

class RdFindInProjectSession(val model: RdFindInProjectModel) {
  val consumer = Signal<RdFindInProjectUsage>()
  val ready = Signal<Unit>()
}

/** A part of a found line's text; [isMatch] for the text found. */
data class RdFindInProjectPresentationPart(val text: String, val isMatch: Boolean)

/** A usage found: the file, its offset and length, the line (0-based) and the line's text in parts. */
data class RdFindInProjectUsage(
  val id: Int,
  val fileId: RdFileId,
  val path: String,
  val line: Int,
  val offset: Int,
  val length: Int,
  val presentation: List<RdFindInProjectPresentationPart>,
)

/** Go to the usage of the id. */
data class RdFindInProjectNavigation(val usageId: Int, val requestFocus: Boolean)
