// Stand-in for the protocol models of the navigation bar and of the files with problems.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.Signal

class NavigationBarModel {
  /** The backend's project changed so that the navigation bar must be drawn again. */
  val updateNavBar = Signal<Unit>()
}

/** A node of the navigation bar (a directory, file or symbol of the backend's project). */
data class NavigationBarItemModel(val nodeId: Int, val text: String)

class ProblemFileModel {
  val problemsEvent = Signal<ProblemFileEvent>()
}

/** Whether the file has errors now. */
data class ProblemFileEvent(val file: RdFileId, val hasError: Boolean)

fun Solution.getProblemFileModel(): ProblemFileModel = getOrCreateExtension(ProblemFileModel::class, ::ProblemFileModel)
