/*
 * Keeps one CompletableDeferred per icon id, so callers can wait for icons that are computed on
 * the backend and delivered later. bindToModel subscribes to the ShellModel: ready results
 * complete the matching deferred, and reclaimed ids are recorded. On the frontend,
 * DeferredIconModel instances passed in by the marshaller are tracked through weak references, and
 * a background coroutine drains their reference queue every 5 seconds. An entry is dropped only
 * after both sides have reclaimed its id, and whichever side reports second does the removal. When
 * the lifetime ends, the consumer is unregistered and every pending deferred is cancelled.
 */
package com.jetbrains.thinclient.ui

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.rd.util.adviseSuspendPreserveClientId
import com.jetbrains.rd.ide.model.DeferredIconModel
import com.jetbrains.rd.ide.model.ShellModel
import com.jetbrains.rd.ide.model.marshaller.DeferredIconMarshaller
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

@Service(Service.Level.APP)
internal class DeferredIconStorage(coroutineScope: CoroutineScope) : LifetimedService() {

    /**
     * Binds the application-level storage to each session's ShellModel as the model's extension is
     * created.
     */
    class MyProtocolListener : RootExtListener<ShellModel> {
        override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: ShellModel) {
            val storage: DeferredIconStorage = service()
            storage.bindToModel(lifetime, model)
        }
    }

    //protocol id to CompletableDeferred map
    private val deferredIconsStorage = ConcurrentHashMap<Long, CompletableDeferred<Icon?>>()

    //weak references + reference queue + concurrent sets of ids reclaimed on each side
    private val modelReferenceQueue = ReferenceQueue<DeferredIconModel>()
    /**
     * The set holds the reference objects themselves strongly, which Java requires for them to be
     * enqueued once their model is collected.
     */
    private val modelReferences: MutableSet<DeferredIconModelWeakReference> = ConcurrentCollectionFactory.createConcurrentSet()
    /**
     * An id waits in one of these sets until the other side reports it too, and then it leaves
     * both sets and the storage.
     */
    private val reclaimedOnBackend: MutableSet<Long> = ConcurrentCollectionFactory.createConcurrentSet()
    private val reclaimedOnFrontend: MutableSet<Long> = ConcurrentCollectionFactory.createConcurrentSet()

    init {
        //run reference queue processing every 5 seconds
        coroutineScope.launch {
            // Ends only when the scope is cancelled, because delay throws CancellationException at
            // that point.
            while (true) {
                delay(5.seconds)

                processModelReferenceQueue()
            }
        }
    }

    /**
     * Called by the marshaller for each model instance it produces, once bindToModel has
     * registered it.
     */
    internal fun rememberModelInstance(model: DeferredIconModel) {
        modelReferences.add(DeferredIconModelWeakReference(model, modelReferenceQueue))
    }

    private fun processModelReferenceQueue() {
        var obsoleteReferencesRemoved = 0
        do {
            // poll does not block and returns null when the queue is empty, so the loop drains
            // only what has been collected so far.
            val reference = modelReferenceQueue.poll()
            if (reference == null) break
            // Returns false for references that dropCache already cleared, so those are skipped.
            if (modelReferences.remove(reference)) {
                val referenceId = (reference as DeferredIconModelWeakReference).id
                reclaimedOnFrontend.add(referenceId)
                // For example, if id 7 is collected here and the backend already reported 7, the
                // entry is removed; otherwise 7 stays in reclaimedOnFrontend until the backend
                // reports it.
                if (reclaimedOnBackend.contains(referenceId)) {
                    deferredIconsStorage.remove(referenceId)

                    reclaimedOnBackend.remove(referenceId)
                    reclaimedOnFrontend.remove(referenceId)
                    obsoleteReferencesRemoved++
                }
            }
        } while (true)
        if (obsoleteReferencesRemoved > 0) {
            logger.trace { "$obsoleteReferencesRemoved obsolete CompletableDeferred instances removed, ${deferredIconsStorage.size} remain" }
        }
    }

    fun bindToModel(lifetime: Lifetime, model: ShellModel) {
        // Kept in a local so the same reference is removed on termination.
        val earlyModelConsumer = this::rememberModelInstance
        DeferredIconMarshaller.addModelInstanceConsumer(earlyModelConsumer)

        model.deferredIconReady.adviseSuspendPreserveClientId(lifetime, Dispatchers.Default) { iconCalculationResult ->
            logger.trace { "Received ready deferred icon with id=${iconCalculationResult.id}" }
            // Goes through getIconDeferred, so a result that arrives before anyone asks still
            // creates the entry and a later waiter gets it already completed.
            getIconDeferred(iconCalculationResult.id).complete(iconCalculationResult.icon?.fromModel())
        }

        // Mirror of processModelReferenceQueue, approached from the backend side.
        model.deferredIconsReclaimed.adviseSuspendPreserveClientId(lifetime, Dispatchers.Default) { iconIds ->
            logger.trace { "Icons reclaimed on backend: ${iconIds.joinToString(", ")}" }
            var obsoleteReferencesRemoved = 0
            iconIds.forEach { currentId ->
                reclaimedOnBackend.add(currentId)
                if (reclaimedOnFrontend.contains(currentId)) {
                    deferredIconsStorage.remove(currentId)

                    reclaimedOnFrontend.remove(currentId)
                    reclaimedOnBackend.remove(currentId)
                    obsoleteReferencesRemoved++
                }
            }
            if (obsoleteReferencesRemoved > 0) {
                logger.trace { "$obsoleteReferencesRemoved obsolete CompletableDeferred instances removed, ${deferredIconsStorage.size} remain" }
            }
        }

        lifetime.onTermination {
            DeferredIconMarshaller.removeModelInstanceConsumer(earlyModelConsumer)
            dropCache()
        }
    }

    fun getIconDeferred(id: Long): CompletableDeferred<Icon?> {
        // computeIfAbsent is atomic, so concurrent callers for one id share a single deferred.
        return deferredIconsStorage.computeIfAbsent(id) {
            logger.trace { "New CompletableDeferred created for icon $id" }
            CompletableDeferred()
        }
    }

    fun dropCache() {
        // Cancelling first wakes any coroutine awaiting an icon that will now never arrive.
        deferredIconsStorage.values.forEach { it.cancel() }
        deferredIconsStorage.clear()
        modelReferences.clear()
        reclaimedOnBackend.clear()
        reclaimedOnFrontend.clear()
    }

    private class DeferredIconModelWeakReference(
        instance: DeferredIconModel,
        queue: ReferenceQueue<DeferredIconModel>,
    ) : WeakReference<DeferredIconModel>(instance, queue) {
        /**
         * Copied at construction, because the referent is already gone when the reference comes
         * off the queue.
         */
        val id = instance.id
    }
}
