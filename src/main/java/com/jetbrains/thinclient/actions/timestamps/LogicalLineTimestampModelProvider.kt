/*
 * Captures which gutter line an action targets: it reads the logical line at the cursor, the
 * editor and the project from the data context, and returns null if any of them is missing. The
 * result pairs the line number with a range timestamp covering that line's offsets.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.LogicalLineTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

class LogicalLineTimestampModelProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    val line = EditorGutterComponentEx.LOGICAL_LINE_AT_CURSOR.getData(dataContext) ?: return null

    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return null
    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return null
    val document = editor.document

    if (line < 0 || line >= document.lineCount) return null

    val startOffset = document.getLineStartOffset(line)
    val endOffset = document.getLineEndOffset(line)
    val rangeMarker = CommonTimestampsData.createRangeTimestamp(project, startOffset, endOffset, true, document)
                      ?: return null

    return LogicalLineTimestampModel(line, rangeMarker)
  }
}
