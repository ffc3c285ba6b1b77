/*
 * Handles the same RdUpdateMouseSelectionStateStep, with the same base class, as
 * FrontendUpdateMouseSelectionHandler. It resolves the control id to an EditorComponentImpl in the
 * session and passes updateMouseWordSelectionStateToCaret to context.launch. The difference is
 * that a non-editor id or an unresolved component is logged as a warning instead of a trace.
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

private val logger = logger<FrontendUpdateMouseSelectionStateItemHandler>()

class FrontendUpdateMouseSelectionStateItemHandler :
    FrontendRdPatchItemPerformOnlyHandler<RdPatchItemVersion, RdUpdateMouseSelectionStateStep> {
    override fun perform(item: RdUpdateMouseSelectionStateStep, context: FrontendRdPatchHandlerContext) {
        logger.trace {
            "Applying update mouse selection state step: ${item.controlId} with operation type ${context.operation}"
        }

        // Ids of any kind other than editor components are rejected here with a warning, before
        // any component lookup.
        if (item.controlId !is EditorComponentId) {
            logger.warn("Cannot apply update mouse selection state step: ${item.controlId} - it is not an editor component")
            return
        }

        val editorComponent = ComponentIdProviders.tryGetComponentById(item.controlId, context.session)
        // The is-check also smart-casts the component, so the lambda below can reach its editor
        // without a cast.
        if (editorComponent !is EditorComponentImpl) {
            logger.warn("Cannot apply update mouse selection state step: ${item.controlId} - editor component is null")
            return
        }

        // The caret-based update goes through context.launch, not inline, and perform itself
        // changes no editor state.
        context.launch {
            logger.trace { "Updating mouse selection state for editor: ${item.controlId} with operation type ${context.operation}" }
            editorComponent.editor.updateMouseWordSelectionStateToCaret()
        }
    }
}
