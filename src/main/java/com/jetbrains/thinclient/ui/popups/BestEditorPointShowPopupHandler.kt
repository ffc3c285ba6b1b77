/*
 * Shows a popup at the best position for the editor named in an editor context, logging an error
 * and showing nothing when the context has another type or the editor cannot be found.
 */
package com.jetbrains.thinclient.ui.popups

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.popup.JBPopup
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ui.bindable.popup.BeShowPopupHandler
import com.jetbrains.rdclient.editors.toEditorOrNull

private val logger = Logger.getInstance(BestEditorPointShowPopupHandler::class.java)

class BestEditorPointShowPopupHandler : BeShowPopupHandler {
    override fun showPopup(popup: JBPopup, context: BePopupPositionContext?) {
        // A wrong or null context is logged and skipped rather than thrown, unlike the hard cast
        // in the direct-transfer handler.
        val context1 = context as? BePopupPositionEditorContext ?: run {
            logger.error("context must be BeEditorPointPopupContext but it is ${context?.javaClass?.name}")
            return
        }

        val editor = context1.editorId.toEditorOrNull() ?: run {
            logger.error("Failed to find editor with editorId = ${context1.editorId}")
            return
        }
        popup.showInBestPositionFor(editor)
    }

    override fun isApplicable(context: BePopupPositionContext?) = context is BePopupPositionEditorContext
}
