// Stand-in for the protocol models of drag and drop in backend trees: the kind of drop, where it
// falls against the target, and which places a target accepts; the address of a file on one side; and
// the solution's request that the frontend download files of the host into a folder it chooses.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Signal

enum class RdDndActionType { Copy, Move, Link }

enum class RdDndOrderType { None, Before, After }

enum class RdDndTargetType { Default, BeforeAfter, BeforeAfterInside }

/** A file on the host's or the client's side, by its path there. */
data class RemoteFileAddress(val origin: SplitIde, val path: String) {
  /** The file's name, the last segment of its path. */
  val name: String get() = path.substringAfterLast('/').substringAfterLast('\\')
}

class RemoteFileDownloadModel {
  /** The backend asks the frontend to choose a folder and download the files into it. */
  val chooseTargetDirectoryAndDownloadFile = Signal<List<RemoteFileAddress>>()
}
