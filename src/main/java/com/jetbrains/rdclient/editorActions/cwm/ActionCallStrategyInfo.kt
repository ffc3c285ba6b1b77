/*
 * Pairs a call strategy with the file types and action ids it covers. The extra constructor builds
 * the single-file-type case and merges duplicate action ids into a set.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rd.ide.model.ActionCallStrategyKind

data class ActionCallStrategyInfo(
  val fileTypes: Set<FileType>,
  val strategy: ActionCallStrategyKind,
  val actionIds: Set<String>) {
  constructor(fileType : FileType, strategy: ActionCallStrategyKind, vararg actionIds: String) : this(
    setOf(fileType),
    strategy,
    actionIds.toSet())
}
