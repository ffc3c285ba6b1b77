/*
 * Groups strategy entries into one set through constructors that all lead to the primary one. The
 * file-type and action-id shorthands each build a set holding exactly one entry.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rd.ide.model.ActionCallStrategyKind

data class ActionCallStrategyInfoSet(
  val infoSet: Set<ActionCallStrategyInfo>
) {
  /**
   * Entries that are structurally equal merge into one.
   */
  constructor(vararg info: ActionCallStrategyInfo) : this(info.toSet())

  constructor(
    fileTypes: Set<FileType>,
    strategy: ActionCallStrategyKind,
    actionIds: Set<String>
  ) : this(setOf(ActionCallStrategyInfo(fileTypes, strategy, actionIds)))

  constructor(
    fileTypes: Set<FileType>,
    strategy: ActionCallStrategyKind,
    vararg actionIds: String
  ) : this(fileTypes, strategy, actionIds.toSet())

  constructor(
    fileType: FileType,
    strategy: ActionCallStrategyKind,
    vararg actionIds: String
  ) : this(setOf(fileType), strategy, *actionIds)
}
