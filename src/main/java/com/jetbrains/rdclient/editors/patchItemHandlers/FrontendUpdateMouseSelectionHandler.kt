/*
 * Handles a perform-only step that syncs an editor's mouse word-selection state with its caret.
 * The control id must be an EditorComponentId that resolves, in the handler's session, to an
 * EditorComponentImpl. Only then is the editor's updateMouseWordSelectionStateToCaret handed to
 * context.launch. Any other id or component drops the step, with only a trace log.
 */
package com.jetbrains.rdclient.editors.patchItemHandlers

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.jetbrains.rd.ide.model.EditorComponentId
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdUpdateMouseSelectionStateStep
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemPerformOnlyHandler

private val logger = logger<FrontendUpdateMouseSelectionHandler>()

class FrontendUpdateMouseSelectionHandler :
    FrontendRdPatchItemPerformOnlyHandler<RdPatchItemVersion, RdUpdateMouseSelectionStateStep> {
    override fun perform(item: RdUpdateMouseSelectionStateStep, context: FrontendRdPatchHandlerContext) {
        logger.trace {
            "Applying update mouse selection state step: ${item.controlId} with operation type ${context.operation}"
        }

        // A control id that is not an editor component is dropped quietly at trace level, without
        // a warning.
        if (item.controlId !is EditorComponentId) {
            logger.trace("Cannot apply update mouse selection state step: ${item.controlId} - it is not an editor component")
            return
        }

        val editorTestComponent = ComponentIdProviders.tryGetComponentById(item.controlId, context.session)
        if (editorTestComponent !is EditorComponentImpl) {
            logger.trace { "Cannot apply update mouse selection state step: ${item.controlId} - editor component is null" }
            return
        }
        // This val keeps the smart-cast EditorComponentImpl type, so the launched lambda can reach
        // its editor.
        val editorComponent = editorTestComponent

        // The update is passed to context.launch instead of being run inline, and the lambda
        // captures only the resolved component.
        context.launch {

            logger.trace { "Updating mouse selection state for editor: ${item.controlId} with operation type ${context.operation}" }
            editorComponent.editor.updateMouseWordSelectionStateToCaret()
        }
    }
}
