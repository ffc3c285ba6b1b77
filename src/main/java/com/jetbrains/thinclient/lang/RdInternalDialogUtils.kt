/*
 * Builds a read-only editor over text written by a StringBuilder lambda, for showing generated
 * code in dialogs. The editor is opened as a viewer over an in-memory file named snippet.kt, with
 * line numbers, line markers, extra trailing lines and the caret-row highlight turned off.
 */
package com.jetbrains.thinclient.lang

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.UIUtil
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object RdInternalDialogUtils {
  fun buildEditor(
    project: Project,
    hideScrollBar: Boolean = false,
    block: StringBuilder.() -> Unit,
  ): Editor {
    val text = buildString(block)

    val editorFactory = EditorFactory.getInstance()

    val document = editorFactory.createDocument(text).apply {
      setReadOnly(true)
    }

    val editor = editorFactory.createEditor(
      document,
      project,
      LightVirtualFile("snippet.kt"),
      true,
    )

    editor.settings.apply {
      isLineNumbersShown = false
      isLineMarkerAreaShown = false
      additionalLinesCount = 0
    }

    editor.colorsScheme.setColor(EditorColors.CARET_ROW_COLOR, null)

    // When asked to, the horizontal scrollbar of the editor's scroll pane gets its UI swapped; if
    // no JBScrollPane is found, this step does nothing.
    if (hideScrollBar) {
      UIUtil.findComponentOfType(editor.component, JBScrollPane::class.java)?.apply {
        horizontalScrollBar.setUI(RdInternalDialogUtilsBuildEditorClosure1x1x1())
      }
    }

    return editor
  }
}
