/*
 * Applies backend patches on the frontend through the patch handler registry, compares speculated
 * patches with backend ones, and publishes request lifecycle events on the application message
 * bus. Applying a full patch takes two passes. The change pass runs first and is checked against
 * the expected item versions. The feature pass runs second. Each pass builds its own handler
 * context, and both use the same rebase session. Tests can change the rebase check and the rebase
 * listener through mutable fields.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.withHandlerContext
import com.jetbrains.rdclient.patches.FrontendRdPatchHandlerRegistry
import org.jetbrains.annotations.TestOnly

object FrontendAsyncRequestExecutorHelper {
    private val logger = thisLogger()

    fun speculativelyEquals(speculatedPatch: RdPatch?, backendPatch: RdPatch?, request: FrontendAsyncRequestWithImmediateResult, allowEquivalentChanges: Boolean): SpeculativelyEqualsResult {
        // A test hook that returns true makes the result Different whatever the patches contain,
        // which forces a rebase. By default it returns false, so the library comparison decides.
        if (forceRebase(request, backendPatch)) return SpeculativelyEqualsResult.Different
        return com.jetbrains.rd.ide.requests.speculativelyEquals(speculatedPatch, backendPatch, allowEquivalentChanges)
    }

    @Suppress("UnstableApiUsage")
    fun applyBackendChangesOnly(patch: RdPatch, virtually: Boolean, rebaseSession: FrontendRebaseSession, request: FrontendAsyncRequest?, session: ClientAppSession) {
        val registry = FrontendRdPatchHandlerRegistry.getInstance()
        // The virtual flag only changes the operation type carried in the context, from Perform to
        // SoftPerform.
        val operationType = if (virtually) PatchItemOperationType.SoftPerform else PatchItemOperationType.Perform
        val ctx = FrontendRdPatchHandlerContext(
            session,
            patch,
            request,
            operationType,
            rebaseSession,
        )
        // Expected versions are validated before any change runs. Updated versions are recorded
        // only after the registry has applied the changes and updated its items, so the session's
        // version state brackets the change pass.
        rebaseSession.validateAndUpdateVersions(patch.expectedItemVersions, ctx)
        withHandlerContext(ctx) {
            registry.apply(patch.changes, ctx)
        }
        registry.update(patch.updatedItemVersions, ctx)
        rebaseSession.validateAndUpdateVersions(patch.updatedItemVersions, ctx)
    }

    /**
     * Applies only the feature list and updates item versions. Unlike the change pass, it always
     * uses Perform and does no session version validation.
     */
    fun applyBackendFeaturesOnlyAndUpdate(patch: RdPatch, rebaseSession: FrontendRebaseSession, request: FrontendAsyncRequest?, session: ClientAppSession) {
        val registry = FrontendRdPatchHandlerRegistry.getInstance()
        val ctx = FrontendRdPatchHandlerContext(
            session,
            patch,
            request,
            PatchItemOperationType.Perform,
            rebaseSession,
        )
        withHandlerContext(ctx) {
            registry.apply(patch.features, ctx)
        }
        registry.update(patch.updatedItemVersions, ctx)
    }

    @Suppress("UnstableApiUsage")
    fun applyBackendPatch(patch: RdPatch, rebaseSession: FrontendRebaseSession, request: FrontendAsyncRequest?, session: ClientAppSession) {
        // Changes must be applied before features. As a result, updatedItemVersions is passed to
        // registry.update twice, once in each pass.
        applyBackendChangesOnly(patch, false, rebaseSession, request, session)
        applyBackendFeaturesOnlyAndUpdate(patch, rebaseSession, request, session)
    }

    /**
     * Each fire method publishes synchronously: syncPublisher delivers to the topic's subscribers
     * before returning.
     */
    fun fireRequestSubmitted(session: ClientAppSession, request: FrontendAsyncRequest) {
        application.messageBus.syncPublisher(FrontendAsyncRequestListener.TOPIC).requestSubmitted(session, request)
    }

    fun fireRequestsSent(session: ClientAppSession, request: List<FrontendAsyncRequest>) {
        application.messageBus.syncPublisher(FrontendAsyncRequestListener.TOPIC).requestsSent(session, request)
    }

    fun fireRequestCompleted(session: ClientAppSession, request: FrontendAsyncRequest, response: RdResponse) {
        application.messageBus.syncPublisher(FrontendAsyncRequestListener.TOPIC).requestCompleted(session, request, response)
    }

    fun fireResponsesExecuted(session: ClientAppSession, responses: List<RdResponse>) {
        application.messageBus.syncPublisher(FrontendAsyncRequestListener.TOPIC).responsesExecuted(session, responses)
    }

    fun fireProblemOccurred(session: ClientAppSession, throwable: Throwable) {
        application.messageBus.syncPublisher(FrontendAsyncRequestListener.TOPIC).problemOccurred(session, throwable)
    }

    @TestOnly
    var rebaseListener: FrontendAsyncRequestExecutor.RebaseListener? = null

    /**
     * The setter is private, so tests change this check only through withForceRebase, which resets
     * it when the lifetime ends.
     */
    @TestOnly
    var forceRebase: (req: FrontendAsyncRequest, backendPatch: RdPatch?) -> Boolean = { _, _ -> false }
        private set

    @TestOnly
    fun withForceRebase(lifetime: Lifetime, check: (FrontendAsyncRequest, RdPatch?) -> Boolean) {
        val old = forceRebase
        lifetime.bracketOrThrow({
            forceRebase = check
        }, {
            // The previous check is restored only if no one replaced it in the meantime. Otherwise
            // the scopes overlapped, so an error is logged and the default check, which always
            // returns false, is installed instead of a stale one.
            if (forceRebase == check) {
                forceRebase = old
            }
            else {
                logger.error("forceRebase" + " was changed. Incorrect scoping")
                forceRebase = { _, _ -> false }
            }
        })
    }
}
