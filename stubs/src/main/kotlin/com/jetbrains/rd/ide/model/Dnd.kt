// Stand-in for the protocol models of drag and drop in backend trees: the kind of drop, where it
// falls against the target, and which places a target accepts; and the address of a file on one side.
package com.jetbrains.rd.ide.model

enum class RdDndActionType { Copy, Move, Link }

enum class RdDndOrderType { None, Before, After }

enum class RdDndTargetType { Default, BeforeAfter, BeforeAfterInside }

/** A file on the host's or the client's side, by its path there. */
data class RemoteFileAddress(val origin: SplitIde, val path: String)
