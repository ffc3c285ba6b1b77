// Stand-in for the host platform's reading of a stack-size step of a patch: a side that could not
// keep its undo in step sends negative sizes, which mark the undo as corrupted.
package com.intellij.platform.undo.split

import com.jetbrains.rd.ide.model.RdStackSizeItem

val RdStackSizeItem.isUndoCorrupted: Boolean get() = undoStackSize < 0 || redoStackSize < 0
