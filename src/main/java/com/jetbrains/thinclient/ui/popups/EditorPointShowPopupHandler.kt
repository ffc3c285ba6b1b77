/*
 * Shows a popup at a point inside an editor: the context names an editor and a logical line and
 * column anchor, which is turned into pixel coordinates on that editor's content component.
 * isApplicable accepts exactly the context type that showPopup requires, so a caller that checks
 * it first never reaches the first error path.
 */
package com.jetbrains.thinclient.ui.popups

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ui.bindable.popup.BeShowPopupHandler
import com.jetbrains.rdclient.editors.toEditorOrNull

import java.awt.Component

class EditorPointShowPopupHandler : BeShowPopupHandler {
  override fun showPopup(popup: JBPopup, context: BePopupPositionContext?) {
    if (context !is BePopupPositionEditorAnchorContext) {
      logger.error("context must be BeEditorPointPopupContext but it is ${context?.javaClass?.name}")
      return
    }

    val editor = context.editorId.toEditorOrNull()
    if (editor == null) {
      logger.error("Failed to find editor with editorId = ${context.editorId}")
      return
    }

    // logicalPositionToXY gives coordinates relative to the content component, which is why the
    // RelativePoint below is anchored to that same component.
    val point = editor.logicalPositionToXY(
      LogicalPosition(context.anchor.line, context.anchor.column, context.anchor.leansForward)
    )

    popup.show(RelativePoint(editor.contentComponent as Component, point))
  }

  override fun isApplicable(context: BePopupPositionContext?): Boolean = context is BePopupPositionEditorAnchorContext

  companion object {
    private val logger = Logger.getInstance(EditorPointShowPopupHandler::class.java)
  }
}
