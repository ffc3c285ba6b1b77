/*
 * Keeps one application-wide concurrent map from text control id to its postponed synchronizer.
 * Entries are added against the synchronizer's own text control lifetime, and lookups go through
 * the id.
 */
package com.jetbrains.rdclient.editors.deferred

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.openapi.components.Service
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.addUnique

@Service(Service.Level.APP)
internal class FrontendPostponedSynchronizersRegistry {
    private val postponedSynchronizers = ConcurrentCollectionFactory.createConcurrentMap<TextControlId, PostponedEditorSynchronizer>()

    /**
     * Uses the synchronizer's own id as the key and registers the entry for its text control
     * lifetime.
     */
    internal fun put(postponedSynchronizer: PostponedEditorSynchronizer) {
        postponedSynchronizers.addUnique(
            postponedSynchronizer.textControlLifetime,
            postponedSynchronizer.textControlId,
            postponedSynchronizer
        )
    }

    internal fun remove(textControlId: TextControlId) {
        postponedSynchronizers.remove(textControlId)
    }

    internal operator fun get(textControlId: TextControlId) = postponedSynchronizers[textControlId]
}
