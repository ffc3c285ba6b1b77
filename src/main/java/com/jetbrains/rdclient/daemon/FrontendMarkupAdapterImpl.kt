/*
 * Maps highlighters described by the RD markup model onto an IntelliJ MarkupModelEx. Each backend
 * HighlighterElement becomes a range highlighter whose flags, handler and extended backend
 * properties are set inside the markup model's add-or-change callback. Add, update and remove run
 * inside runAndLogException, so a failure is logged instead of thrown, and a failed add yields
 * null. Registered listeners get both the IDE markup events and this adapter's own bulk and update
 * callbacks. Queries return only highlighters marked as coming from the backend.
 */
package com.jetbrains.rdclient.daemon

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.editor.markup.ExtendedBackendProperties
import com.jetbrains.rd.ide.editor.markup.getHandler
import com.jetbrains.rd.ide.editor.markup.setExtendedBackendProperties
import com.jetbrains.rd.ide.model.HighlighterElement
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.RdDaemonModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.util.backendAttributeId
import com.jetbrains.rdclient.daemon.util.isFromBackend
import com.jetbrains.rdclient.daemon.util.prettyPrint
import com.jetbrains.rdclient.daemon.util.toIdeaTargetArea

open class FrontendMarkupAdapterImpl(
        rdMarkupModel: RdMarkupModel,
        private val ideaMarkup: MarkupModelEx,
        private val compoundHandler: CompoundHighlighterModelsHandler)
    : FrontendMarkupAdapter {

    companion object {
        private val logger = logger<FrontendMarkupAdapterImpl>()
    }

    /**
     * Listeners for bulk operations and updates, each kept for the lifetime given to addListener
     * through addUnique.
     */
    private val listeners = ArrayList<FrontendMarkupAdapterListener>()
    private val extensions = rdMarkupModel.extensions

    override val document: Document = ideaMarkup.document
    override val daemonModel: RdDaemonModel = rdMarkupModel.daemon

    override fun updateHighlighter(highlighter: RangeHighlighterEx, newElement: HighlighterElement) {
        logger.runAndLogException {
            // An invalid highlighter is left as it is, and no listener hears of the skipped
            // update.
            if (!highlighter.isValid) {
                if (logger.isTraceEnabled)
                    logger.trace("Skipping update of invalid highlighter ${highlighter.prettyPrint()}")
                return
            }

            val newModel = newElement.highlighter

            if (logger.isTraceEnabled)
                logger.trace("Updating highlighter ${highlighter.prettyPrint()} (id=${newModel.id})")

            // Reapplies flags, handler and properties to the existing highlighter in a batch
            // through the same callback that addHighlighter uses.
            ideaMarkup.changeAttributesInBatch(highlighter, changeAttributeAction(newElement))

            // Extension handlers run here again after the batch, on top of the run inside
            // changeAttributeAction.
            FrontendHighlighterExtensionHandler.EP_NAME.forEachExtensionSafe {
                it.processExtension(highlighter, newModel, newElement.extensions)
            }

            listeners.forEach { it.afterUpdated(highlighter) }
        }
    }


    override fun addHighlighter(element: HighlighterElement): RangeHighlighterEx? {
        return logger.runAndLogException {

            val newModel = element.highlighter

            val startOffset = newModel.start
            val endOffset = newModel.end
            val layer = newModel.layer
            val targetArea = newModel.toIdeaTargetArea()

            if (logger.isTraceEnabled) {
                logger.trace("Registering new highlighter '${newModel.properties.attributeId}', model: ${newModel.prettyPrint()}")
            }

            // The highlighter is created and its attributes are set by the callback before it is
            // returned. Null is passed as the text-attributes key, so its look comes only from
            // what the callback and handler set.
            ideaMarkup.addRangeHighlighterAndChangeAttributes(
                    null, startOffset, endOffset, layer, targetArea, false,
                    changeAttributeAction(element)
            )
        }
    }

    override fun getHighlighters(offset: Int): List<RangeHighlighterEx> {
        val results = ArrayList<RangeHighlighterEx>()
        // Uses an empty range at the offset to find every highlighter covering it. Returning true
        // keeps the scan going, and highlighters not marked as backend ones are skipped.
        ideaMarkup.processRangeHighlightersOverlappingWith(offset, offset) { h ->
            if (h.isFromBackend)
                results.add(h)
            true
        }
        return results
    }

    /**
     * Callback shared by add and update. It copies the greedy, error-stripe and folding flags,
     * picks a handler for the model from compoundHandler and initializes it. It then stores
     * properties, id and handler on the highlighter, which is how removeHighlighter later finds
     * the handler through getHandler.
     */
    private fun changeAttributeAction(newElement: HighlighterElement): (RangeHighlighterEx) -> Unit = { highlighter ->
        val newModel = newElement.highlighter
        highlighter.isGreedyToLeft = newModel.isGreedyToLeft
        highlighter.isGreedyToRight = newModel.isGreedyToRight
        highlighter.isThinErrorStripeMark = newModel.isThinErrorStripeMark
        highlighter.isVisibleIfFolded = newModel.properties.isVisibleIfFolded

        val handler = compoundHandler.getHandler(newModel)
        handler.initialize(newModel, highlighter)
        highlighter.setExtendedBackendProperties(ExtendedBackendProperties(newModel.properties, newModel.id, handler))
        FrontendHighlighterExtensionHandler.EP_NAME.forEachExtensionSafe {
            it.processExtension(highlighter, newModel, newElement.extensions)
        }
    }


    override fun removeHighlighter(highlighter: RangeHighlighterEx) {
        logger.runAndLogException {
            // this check may differentiate it from predefined internal highlighters
            assert(highlighter.backendAttributeId != null) { "Removing highlighter hasn't been registered by markup adapter" }

            if (logger.isTraceEnabled)
                logger.trace("Removed highlighter from markup: ${highlighter.prettyPrint()}")

            // The handler stored by changeAttributeAction is deinitialized before the highlighter
            // leaves the markup, but only when it is a protocol handler.
            val handler = highlighter.getHandler()
            if (handler is IProtocolHighlighterModelHandler)
                handler.deinitialize(highlighter)

            ideaMarkup.removeHighlighter(highlighter)
        }
    }

    override fun bulkRemoveHighlighters(highlighters: List<RangeHighlighterEx>) {
        // Listeners see the whole list before any removal starts, and each call is guarded so a
        // failing listener stops neither the other listeners nor the removal.
        listeners.forEach {
            logger.runAndLogException {
                it.beforeBulkRemove(highlighters)
            }
        }

        highlighters.forEach {
            removeHighlighter(it)
        }
    }

    override fun bulkAddHighlighters(elements: List<HighlighterElement>): List<RangeHighlighterEx> {
        // Adds that fail give null and are dropped, so the list sent to listeners and returned can
        // be shorter than elements.
        val added = elements.mapNotNull { addHighlighter(it) }
        listeners.forEach {
            logger.runAndLogException {
                it.afterBulkAdd(added)
            }
        }
        return added
    }

    override fun addListener(lifetime: Lifetime, listener: FrontendMarkupAdapterListener) {
        listeners.addUnique(lifetime, listener)

        // The same listener is also registered on the IDE markup model, with a disposable tied to
        // the lifetime, so it receives the IDE markup events too.
        val listenerDisposable = lifetime.createNestedDisposable(FrontendMarkupAdapterListener::class.simpleName!!)
        ideaMarkup.addMarkupModelListener(listenerDisposable, listener)
    }

    /**
     * Picks the first extension whose key string equals key.toString(). An extension of another
     * type under that key gives null through the safe cast.
     */
    override fun <T : MarkupModelExtension> getExtension(key: Key<T>): T? = extensions.firstOrNull { it.key == key.toString() } as? T

    override val allHighlighters: Array<RangeHighlighterEx>
            get() = ideaMarkup.allHighlighters.mapNotNull { if (it.isFromBackend) it as? RangeHighlighterEx else null }.toTypedArray()

    override fun toString(): String = ideaMarkup.toString()
}
