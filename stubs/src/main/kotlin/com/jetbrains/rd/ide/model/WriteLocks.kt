// Stand-in for the protocol model of the backend's write-lock reports (who held the lock, in turn) and of its read-only mode.
package com.jetbrains.rd.ide.model

data class WriteLockHolderToIndex(val name: String, val index: Int)

/** The holders, each under an index, and the order in which they held the lock (by index). */
data class WriteLockInfo(val uniqueHolders: List<WriteLockHolderToIndex>, val holdersSequence: List<Int>)

/** Why the backend keeps its files read-only for a while. */
enum class ReadonlyModeReasons { Build, LowOverallPerformance, TooManyUser }
