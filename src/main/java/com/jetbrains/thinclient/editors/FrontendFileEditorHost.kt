/*
 * Connects the frontend's file editor manager to a backend protocol model of editor composites,
 * each known by an RdFileEditorCompositeId. Ids arrive through FileEditorsModel in two ways: as
 * deferred composites that need initialization, or as full composite models with openWithFocus
 * signals. For each, the host opens the file in FileEditorManagerImpl, creates editors through
 * FrontendFileEditorModelHandler extensions and binds the EditorComposite to its id, mirroring
 * names, pin and visibility state and top/bottom components. Frontend selection changes are fired
 * back to the backend unless a per-composite skip counter, raised and lowered on the EDT, is
 * positive. Ending a composite's lifetime closes it unless it is already disposed or the project
 * is closing.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.rd.ide.model.DeferredCompositeModel
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.UiWithModelAccess
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.impl.zombie.Necropolis
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.fileEditor.impl.reopenVirtualFileEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorImpl
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.ide.diagnostic.startUpPerformanceReporter.FUSProjectHotStartUpMeasurer
import com.intellij.remoteDev.util.onTerminationOrNow
import com.intellij.ui.tabs.impl.JBTabsImpl
import com.intellij.util.asSafely
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.containers.CollectionFactory
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.FailedRequestComposite
import com.jetbrains.rd.ide.model.FileEditorManagerEventModel
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.ide.model.FileEditorsModel
import com.jetbrains.rd.ide.model.FileFoundWithNewId
import com.jetbrains.rd.ide.model.OpenModeModel
import com.jetbrains.rd.ide.model.OriginKind
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RequestCompositeQuery
import com.jetbrains.rd.ide.model.RequestCompositeResponse
import com.jetbrains.rd.ide.model.SuccessfulRequestComposite
import com.jetbrains.rd.ide.model.TopBottomComponentUpdate
import com.jetbrains.rd.ide.model.TopBottomComponentUpdateType
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.platform.util.noReenter
import com.jetbrains.rd.platform.util.userData
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlag
import com.jetbrains.rd.ui.bedsl.extensions.ignoreOnReentrancy
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.showingProperty
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rd.util.threading.SynchronousScheduler
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.fileEditors.FrontendFileEditorModelHandler
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.callSynchronously
import com.jetbrains.thinclient.fs.ThinClientVirtualFile
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent

/**
 * Shared by the top-level helpers, both listeners and the host itself.
 */
internal val LOG = logger<FrontendFileEditorHost>()

/**
 * A non-blocking wrapper of [DeferredCompositeModel.model]: the result is completed
 * with the first model received within [lifetime].
 */
@RequiresBackgroundThread
fun DeferredCompositeModel.toDeferred(lifetime: Lifetime): Deferred<FileEditorCompositeModel> {
  // Stays incomplete if the lifetime ends before the model property yields a value, so awaiting
  // callers must be bounded by that lifetime or a scope.
  val deferred = CompletableDeferred<FileEditorCompositeModel>()

  // adviseOnce unsubscribes after the first value, so later model changes never reach the
  // deferred.
  model.adviseOnce(lifetime) { compositeModel -> deferred.complete(compositeModel) }

  return deferred
}

/**
 * Tags the wrapped editor with the backend id through the companion's user-data property for
 * exactly as long as editorLifetime lives, and returns the same instance so it can be chained
 * after creation.
 */
fun FileEditorWithProvider.withFileEditorId(
  fileEditorId: RdFileEditorId,
  editorLifetime: Lifetime,
): FileEditorWithProvider {
  LOG.trace { "withFileEditorId: $fileEditorId for $fileEditor" }
  // The setter is an extension declared in the companion object, so it is only reachable inside a
  // with(FrontendFileEditorHost) scope.
  with(FrontendFileEditorHost) { fileEditor.fileEditorId = fileEditorId }
  // Clearing the id on termination means selectionChanged and EditorComposite.getEditor stop
  // treating this editor as backend-bound once its lifetime ends.
  editorLifetime.onTermination {
    LOG.trace { "withFileEditorId: reset for $fileEditor" }
    with(FrontendFileEditorHost) { fileEditor.fileEditorId = null }
  }
  return this
}

/**
 * Per-session service; serviceLifetime, inherited from LifetimedService, bounds the init
 * subscriptions and the removeComposite coroutines.
 */
class FrontendFileEditorHost(internal val session: ClientProjectSession) : LifetimedService() {
    @Volatile
    private var isProjectClosing: Boolean = false

    /**
     * Forwards every frontend selection change to the backend as a Frontend-origin event, except
     * changes to a composite that still has pending skips in currentlySkippingSelection.
     */
    class MyFileEditorManagerListener : FileEditorManagerListener {
        override fun selectionChanged(event: FileEditorManagerEvent) {
            // Only editors tagged through withFileEditorId carry an id; any other editor gives
            // null here.
            val oldEditorId = event.oldEditor?.fileEditorId
            val newEditorId = event.newEditor?.fileEditorId
            LOG.trace {
                "[host] MyFileEditorManagerListener: selectionChanged: oldEditorId=${oldEditorId?.toDebugString()}, newEditorId=${newEditorId?.toDebugString()}, event: ${event.printToString()}"
            }
            // A null new id, for example selection moving to an untagged editor or to no editor,
            // is never skipped and is always sent.
            if (newEditorId != null) {
                ThreadingAssertions.assertEventDispatchThread()
                // Check whether we should ignore this selection change
                val compositeId = newEditorId.compositeId
                val frontendProjectSession = event.manager.project.frontendProjectSession
                val host = getInstance(frontendProjectSession)
                // Example: after two disallowSelectionPumping calls for composite C the count is
                // 2; the next selection of C drops it to 1 and sends nothing, the one after drops
                // it to 0 and removes the key, and the third is sent.
                val skipsLeft = host.currentlySkippingSelection[compositeId] ?: 0
                if (skipsLeft > 0) {
                    // skip selection change for now
                    LOG.trace { "[service] MyFileEditorManagerListener: selectionChanged: skip selection for file=${event.newFile}, compositeId=${compositeId.toDebugString()}" }
                    // Consumes exactly one skip per swallowed event.
                    host.allowSelectionPumping(compositeId)
                    return
                }
            }
            // Either id may be null, for instance when nothing was selected before or nothing is
            // selected after.
            val eventModel = FileEditorManagerEventModel(
                OriginKind.Frontend,
                oldEditorId,
                newEditorId,
            )
            // Goes through sendSelection, so a selection change raised while a previous one is
            // being fired is dropped.
            getInstance(event.manager.project.frontendProjectSession).sendSelection(eventModel)
        }
    }

    /**
     * Wires the protocol's FileEditorsModel to this session's host once the model extension
     * exists.
     */
    class MyProtocolListener : SolutionExtListener<FileEditorsModel> {
        /**
         * The exhaustive when makes any new OpenModeModel constant a compile error here rather
         * than a silent default.
         */
        private fun OpenModeModel.fromModel(): FileEditorManagerImpl.OpenMode {
            return when (this) {
                OpenModeModel.DEFAULT -> FileEditorManagerImpl.OpenMode.DEFAULT
                OpenModeModel.NEW_WINDOW -> FileEditorManagerImpl.OpenMode.NEW_WINDOW
                OpenModeModel.RIGHT_SPLIT -> FileEditorManagerImpl.OpenMode.RIGHT_SPLIT
            }
        }

        /**
         * The Necropolis service is fetched for its side effect of being created now. The setup
         * work runs in a separate closure that receives this listener, the lifetime and the model.
         */
        override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: FileEditorsModel) {
            // create the Necropolis service of the project eagerly
            Necropolis.getInstance(session.project)
            // The session's coroutine scope cancels the setup if the session ends. UNDISPATCHED
            // starts the closure immediately in the calling thread and only dispatches to the EDT
            // at its first suspension.
            val frontendScope = session.lifetime.coroutineScope
            frontendScope.launch(
                Dispatchers.EDT,
                CoroutineStart.UNDISPATCHED,
                FrontendFileEditorHostMyProtocolListenerExtensionCreatedClosure(session, this, lifetime, model)
            )
        }

        /**
         * Handles deferred composites: each entry whose isInitializationRequired flag is set is
         * opened through openCompositeDeferred. Entries without the flag are ignored by this
         * handler.
         */
        internal fun initProtocolAsync(
            lifetime: Lifetime,
            session: ClientProjectSession,
            model: FileEditorsModel,
        ) {
            LOG.trace { "[service] MyProtocolListener\$extensionCreated\$initProtocolAsync: before composite subscriptions" }
            // Document protocol subscriptions are made ready before any composite subscription, so
            // composite handling starts only after the document host is set up.
            val documentHost = FrontendDocumentHost.getInstance(session.appSession)
            documentHost.ensureProtocolSubscriptionsReady()

            LOG.trace { "[service] MyProtocolListener\$extensionCreated\$initProtocolAsync: subscribe on `fileEditorsModel.backendCompositeIds` model" }
            // view calls the handler once per entry, and compositeIdLifetime ends when that entry
            // is removed, for example by removeComposite(compositeId).
            model.backendDeferredComposites.view(lifetime) { compositeIdLifetime, (
                                                                                      compositeId,
                                                                                      deferredModel,
                                                                                  ) ->
                LOG.trace { "[service] MyProtocolListener\$extensionCreated\$initProtocolAsync: got new compositeId: ${compositeId.toDebugString()}" }
                val openRequest = deferredModel.openRequest
                if (deferredModel.isInitializationRequired) {
                    val host = getInstance(session)
                    // The file is looked up by the protocol file id; the later !! throws if the
                    // virtual file manager doesn't know it.
                    val file = ThinClientVirtualFileManager.getInstance().getVirtualFile(compositeId.fileId)
                    LOG.trace { "[service] MyProtocolListener\$extensionCreated\$initProtocolAsync: will be initialized EditorComposite(file=${file!!.name}). Initial open request is with requestFocus=${openRequest.requestFocus}" }
                    // The skip is registered before opening, so the selection change that openFile
                    // triggers is swallowed instead of being echoed back as a frontend selection.
                    host.disallowSelectionPumping(compositeId, openRequest.selectAsCurrent)
                    host.openCompositeDeferred(
                        compositeIdLifetime,
                        compositeId,
                        deferredModel,
                        file!!,
                        openRequest.requestFocus,
                        openRequest.selectAsCurrent,
                        openRequest.openMode?.fromModel(),
                        openRequest.isSingletonEditorInWindow,
                        openRequest.isPinned,
                        openRequest.forceFocus
                    )
                }
            }

            // Close requests on this path go through the companion helper, which looks up the host
            // service on each signal.
            model.subscribeOnCloseFileWithCopies(session, lifetime)
        }

        /**
         * Handles full composite models: every openWithFocus request for an entry of
         * model.composites is routed to openComposite with that entry's lifetime.
         */
        internal fun initProtocolBlocking(
            lifetime: Lifetime,
            session: ClientProjectSession,
            model: FileEditorsModel,
        ) {
            LOG.trace { "[service] MyProtocolListener\$extensionCreated: before launchOnEdtAndStartImmediatelyIfEdt" }
            val documentHost = FrontendDocumentHost.getInstance(session.appSession)
            documentHost.ensureProtocolSubscriptionsReady()
            val fusMeasured = AtomicBoolean(false)
            LOG.trace { "[service] MyProtocolListener\$extensionCreated\$launchOnEdtAndStartImmediatelyIfEdt: subscribe on `fileEditorsModel.composites` model" }
            // compositeLifetime ends when the entry leaves model.composites, which also ends the
            // openWithFocus subscription and any binding made with it.
            model.composites.view(lifetime) { compositeLifetime, (compositeId, compositeModel) ->
                LOG.trace { "[service] MyProtocolListener\$extensionCreated\$launchOnEdtAndStartImmediatelyIfEdt: subscribe on `compositeModel.openWithFocus` signal" }
                // The first request for a composite creates and binds it; later requests find it
                // through compositeToId and only reopen it.
                compositeModel.openWithFocus.advise(compositeLifetime) { openRequest ->
                    WriteIntentReadAction.run(Runnable {
                        // !! throws if the file id is unknown on the frontend.
                        val protocolVirtualFile = ThinClientVirtualFileManager.getInstance().getVirtualFile(compositeId.fileId)!!
                        getInstance(session).openComposite(
                            compositeLifetime,
                            compositeId,
                            compositeModel,
                            protocolVirtualFile,
                            openRequest.requestFocus,
                            openRequest.selectAsCurrent,
                            openRequest.openMode?.fromModel(),
                            openRequest.isSingletonEditorInWindow,
                            openRequest.isPinned,
                            openRequest.forceFocus
                        )
                    })
                }
            }

            LOG.trace { "[service] MyProtocolListener\$extensionCreated\$launchOnEdtAndStartImmediatelyIfEdt: subscribe on `fileEditorsModel.closeFileWithCopies` model" }
            // Closes every open copy of the file the backend names.
            model.closeFileWithCopies.advise(lifetime) { fileId ->
                getInstance(session).closeFileWithCopies(fileId)
            }
        }
    }

    /**
     * Keys are compared by identity and held weakly, so a composite that is garbage-collected
     * drops out even if its lifetime never terminated. The map is concurrent and is read and
     * written from termination callbacks as well as open paths.
     */
    private val compositeToId: ConcurrentMap<EditorComposite, RdFileEditorCompositeId> = CollectionFactory.createConcurrentWeakIdentityMap()

    /**
     * Pairs an embedded component with the nested lifetime that keeps its BeControl view alive;
     * terminating the lifetime releases the view.
     */
    private data class ComponentInfo(
        val component: JComponent,
        val lifetime: LifetimeDefinition,
    )

    /**
     * Keyed by component id only, shared across all composites and editors of this host, with
     * separate maps for top and bottom components.
     */
    private val topComponentsStorage: MutableMap<String, ComponentInfo> = mutableMapOf()
    private val bottomComponentsStorage: MutableMap<String, ComponentInfo> = mutableMapOf()

    /**
     * Number of selection changes still to swallow per composite. A missing key means zero; the
     * map is only touched on the EDT, which the pumping methods assert.
     */
    private val currentlySkippingSelection: MutableMap<RdFileEditorCompositeId, Int> = mutableMapOf()

    /**
     * Read from the session's protocol model on every access rather than cached.
     */
    internal val fileEditorsModel: FileEditorsModel
        get() {
            return session.protocolModel.fileEditorsModel
        }

    /**
     * Either signal, closing before save or close, marks the project as closing, which stops
     * termination handlers from closing composites one by one. The subscriptions end with
     * serviceLifetime.
     */
    init {
        serviceLifetime.coroutineScope.launch(Dispatchers.EDT) {
            val solution = session.protocolModel
            solution.closingProjectBeforeSave.advise(serviceLifetime) {
                isProjectClosing = true
            }
            solution.close.advise(serviceLifetime) {
                isProjectClosing = true
            }
        }
    }

    /**
     * Unknown file ids return quietly. Otherwise the file is closed through
     * FileEditorManagerImpl.closeFile with both flags set.
     */
    private fun closeFileWithCopies(fileId: RdFileId) {
        if (LOG.isTraceEnabled) {
            LOG.trace("[service] closeFileWithCopies: fileId=$fileId")
        }
        val file = ThinClientVirtualFileManager.getInstance().getVirtualFile(fileId) ?: return
        val fileEditorManager = FileEditorManager.getInstance(session.project) as FileEditorManagerImpl
        fileEditorManager.closeFile(file, true, true)
    }

    /**
     * Guards that only one first-opened-editor report is attempted per host.
     */
    private val firstEditorOpened = AtomicBoolean(false)

    /**
     * compareAndSet flips the flag before the editor search, so only the first call ever gets past
     * it, even with concurrent callers. If that composite has no matching text editor, nothing is
     * reported and no later composite is tried.
     */
    internal fun setFirstOpenedEditorInFus(composite: FileEditorComposite, file: VirtualFile, lifetime: Lifetime) {
        if (!firstEditorOpened.compareAndSet(false, true)) {
            return
        }
        // Only a TextEditorImpl that is backend-bound (has an id) and shows this exact file
        // qualifies.
        val textEditorImpl = composite.allEditors.filterIsInstance<TextEditorImpl>().firstOrNull {
            it.fileEditorId != null && it.file == file
        } ?: return

        // Launched in the composite lifetime's scope with the FUS project element, so the report
        // is abandoned if the composite goes away before the editor loads.
        lifetime.coroutineScope.launch(
            FUSProjectHotStartUpMeasurer.contextElementWithEmptyProjectElementToPass,
            block = FrontendFileEditorHostSetFirstOpenedEditorInFusClosure(textEditorImpl)
        )
    }

    /**
     * Opens a deferred composite through the platform: the platform creates the EditorComposite,
     * and the preloaded hint supplies the backend id and the model that arrives later.
     */
    @RequiresEdt
    internal fun openCompositeDeferred(
        compositeModelLifetime: Lifetime,
        compositeId: RdFileEditorCompositeId,
        deferredModel: DeferredCompositeModel,
        file: VirtualFile,
        requestFocus: Boolean,
        selectAsCurrent: Boolean,
        openMode: FileEditorManagerImpl.OpenMode?,
        isSingletonEditorInWindow: Boolean,
        isPinned: Boolean,
        forceFocus: Boolean
    ) {

        val fileEditorManager = FileEditorManager.getInstance(session.project) as FileEditorManagerImpl

        // The assertion checks that no composite of this file is already bound to the same id;
        // LOG.assertTrue only logs and the open still proceeds.
        val allComposites = fileEditorManager.getAllComposites(file)
        LOG.assertTrue(
            allComposites.all { compositeToId[it] != compositeId },
            "[host] There is a double binding on the frontend for file=${file.name}"
        )

        val hint = createFrontendPreloadedHint(compositeModelLifetime, file, compositeId, deferredModel)
        // Every open option comes from the backend request; isAfterRestart is always false on this
        // path.
        val openOptions = FileEditorOpenOptions(
            selectAsCurrent = selectAsCurrent,
            requestFocus = requestFocus,
            isPinned = isPinned,
            isSingletonEditorInWindow = isSingletonEditorInWindow,
            openMode = openMode,
            isAfterRestart = false,
            forceFocus = forceFocus,
            preloadedEditorCompositeHint = hint
        )
        // A null window lets the file editor manager choose where to open.
        fileEditorManager.openFile(file, null, openOptions)
    }

    /**
     * Builds a hint whose model flow is driven by the deferred backend model and whose callback
     * starts two coroutines once the composite exists.
     */
    private fun createFrontendPreloadedHint(
        compositeModelLifetime: Lifetime,
        file: VirtualFile,
        compositeId: RdFileEditorCompositeId,
        deferredModel: DeferredCompositeModel
    ): FrontendPreloadedEditorCompositeHint {
        // The parameter is shadowed by its Deferred form here, so both the flow closure and the
        // binding closure below receive the Deferred, bounded by compositeModelLifetime.
        val deferredModel = deferredModel.toDeferred(compositeModelLifetime)
        val model = flow(FrontendFileEditorHostCreateFrontendPreloadedHintModelClosure(compositeModelLifetime, this, deferredModel, file))
        // The callback receives the created composite. Both coroutines run in
        // composite.coroutineScope, so they are cancelled when the composite goes away; the second
        // runs on Dispatchers.Default.
        return FrontendPreloadedEditorCompositeHint(compositeId, model) { composite ->
            composite.coroutineScope.launch(
                block = FrontendFileEditorHostCreateFrontendPreloadedHintInternalHintClosure1x1(
                    deferredModel, this, compositeModelLifetime, compositeId, composite, file
                )
            )
            LOG.trace { "[service]: FrontendEditorComposite(file=${file.name}) is created and should be shown" }
            composite.coroutineScope.launch(
                Dispatchers.Default,
                block = FrontendFileEditorHostCreateFrontendPreloadedHintInternalHintClosure1x3(
                    composite, this, file, compositeModelLifetime
                )
            )
        }
    }

    /**
     * Binding must happen on the UI thread. ModalityState.any() lets it run even while a modal
     * dialog is showing, and the write-intent read action covers the binding step.
     */
    suspend fun bindCompositeModel(
        lifetime: Lifetime,
        compositeId: RdFileEditorCompositeId,
        compositeModel: FileEditorCompositeModel,
        currentComposite: EditorComposite,
    ) {
        logger<FrontendFileEditorHost>().trace { "[EditorComposite(file=${currentComposite.file.name})] After file open hooks: binding composite" }
        withContext(Dispatchers.UiWithModelAccess + ModalityState.any().asContextElement()) {
            writeIntentReadAction {
                bindCompositeAsync(lifetime, compositeId, compositeModel, currentComposite)
            }
            // Must run after bindCompositeAsync()
            subscribeOnOpen(compositeModel, lifetime, compositeId, currentComposite)
        }
    }

    /**
     * Two cases. If no composite of the file is bound to compositeId, editors are created from the
     * model and the file is opened through SyncFrontendEditorCompositeManager, then bound.
     * Otherwise the existing composite is reopened with only the focus options.
     */
    private fun openComposite(
        compositeModelLifetime: Lifetime,
        compositeId: RdFileEditorCompositeId,
        compositeModel: FileEditorCompositeModel,
        file: VirtualFile,
        requestFocus: Boolean,
        selectAsCurrent: Boolean,
        openMode: FileEditorManagerImpl.OpenMode?,
        isSingletonEditorInWindow: Boolean,
        isPinned: Boolean,
        forceFocus: Boolean
    ) {
        val fileEditorManager = FileEditorManager.getInstance(session.project) as FileEditorManagerImpl

        // Composites are matched by bound id, not just by file, so several composites of one file,
        // such as split copies, stay distinct.
        val existingComposite = fileEditorManager.getAllComposites(file).firstOrNull { compositeToId[it] == compositeId }

        if (existingComposite == null) {
            LOG.trace { "[file] openComposite: collect `editorsWithProviders` for ${compositeModel.editors.size} editors. file.name=${file.name}, compositeId=${compositeId.toDebugString()}" }
            // Editors are created in model order. bindComposite later pairs composite.allEditors
            // with compositeModel.editors by position, so this order must match.
            val editorsWithProviders = compositeModel.editors.map {
                LOG.trace { "[file] openComposite\$map: call createEditorWithProvider(id=${it.id.toDebugString()}))" }
                createEditorWithProvider(file, compositeModelLifetime, it.id, it.model)
            }


            LOG.trace { "[file] openComposite: call openFileFromBackend for collected `editorsWithProviders`" }
            val synchronousEditorManager = SyncFrontendEditorCompositeManager.getInstance(session.project)
            // The callback runs with the composite that was created. Binding comes before the FUS
            // report because the report needs editors already tagged with ids.
            synchronousEditorManager.openFileFromBackend(
                file,
                editorsWithProviders,
                requestFocus,
                selectAsCurrent,
                openMode,
                isSingletonEditorInWindow,
                isPinned,
                forceFocus
            ) { composite ->
                LOG.trace { "[file] openComposite\$openFileFromBackend: call bindComposite(...)" }
                bindComposite(compositeModelLifetime, compositeId, compositeModel, composite)
                setFirstOpenedEditorInFus(composite, file, compositeModelLifetime)
            }
        } else {
            // Finds the window already holding the composite. If none does, null is passed and the
            // manager picks a window.
            val existingWindow = fileEditorManager.windows.firstOrNull { it.composites().contains(existingComposite) }

            LOG.trace { "[file] openComposite: opening existing editor. file.name=${file.name}, compositeId=${compositeId.toDebugString()}" }
            // Only requestFocus and forceFocus are passed; selection, pinning and open mode from
            // the request are not reapplied to an existing composite.
            val composite = fileEditorManager.openFile(
                file,
                existingWindow,
                FileEditorOpenOptions(
                    requestFocus = requestFocus,
                    forceFocus = forceFocus
                )
            )
            setFirstOpenedEditorInFus(composite, file, compositeModelLifetime)
        }
    }

    /**
     * Registers the composite-to-id mapping and links both lifetimes. Ending the model lifetime
     * closes the composite, and disposing the composite removes its entry from
     * fileEditorsModel.composites.
     */
    internal fun bindComposite(lifetime: Lifetime, compositeId: RdFileEditorCompositeId, compositeModel: FileEditorCompositeModel, composite: EditorComposite) {
        LOG.trace { "[file] called bindComposite(...) for compositeId=${compositeId.toDebugString()}" }
        compositeToId[composite] = compositeId
        // The es label allows an early return from the termination lambda.
        lifetime.onTermination es@{
            compositeToId.remove(composite)

            // Closing is skipped when the composite is already disposed, which covers the case
            // where disposal itself removed the model entry and ended this lifetime, or when the
            // whole project is closing.
            if (Disposer.isDisposed(composite) || isProjectClosing) return@es
            val textControlHost = FrontendTextControlHost.getInstance(session.appSession)
            // noReenter ignores a nested close attempt while one is running under
            // editorIsReleasingLock. The non-cancelable section lets the close finish even if the
            // current job is cancelled.
            textControlHost.editorIsReleasingLock.noReenter {
                Cancellation.executeInNonCancelableSection {
                    closeEditorComposite(session.project, composite)
                }
            }
        }

        // When the lifetime comes from model.composites.view, as on the openComposite path, this
        // removal ends that lifetime and runs the handler above, which then sees the composite
        // disposed and does not close it again.
        Disposer.register(composite) { fileEditorsModel.composites.remove(compositeId) }

        // zip pairs editors by position and stops at the shorter list, so any unmatched editor on
        // either side is left unbound.
        composite.allEditors.zip(compositeModel.editors) { editor, editorModel ->
            bindFileEditor(lifetime, composite, editor, editorModel.model)
        }
        // Editors the backend adds later are created, added to the composite and bound the same
        // way. Any event other than Add, such as a removal or update, is ignored.
        compositeModel.dynamicallyAddedEditors.change.advise(lifetime) { event ->
            if (event !is IViewableList.Event.Add) return@advise
            val editorId = event.newValue.id
            val editorModel = event.newValue.model
            val editorWithProvider = createEditorWithProvider(composite.file, lifetime, editorId, editorModel)
            val editor = editorWithProvider.fileEditor
            val provider = editorWithProvider.provider
            composite.addEditor(editor, provider)
            bindFileEditor(lifetime, composite, editor, editorModel)
        }

        // A PINNED change from the tabs is mirrored to the model; a null or non-Boolean new value
        // counts as unpinned.
        composite.component.addPropertyChangeListener {
            if (it.propertyName == JBTabsImpl.PINNED.toString()) {
                compositeModel.pinned.set(it.newValue as? Boolean == true)
            }
        }
        // The model's visible flag follows whether the composite's component is showing, for as
        // long as the lifetime lives.
        composite.component.showingProperty().advise(lifetime) { showing ->
            compositeModel.visible.set(showing)
        }

    }

    /**
     * The same binding as bindComposite, with two differences. The close handler is registered
     * first with onTerminationOrNow, so an already-ended lifetime closes the composite at once. No
     * Disposer callback is registered.
     */
    internal fun bindCompositeAsync(lifetime: Lifetime, compositeId: RdFileEditorCompositeId, compositeModel: FileEditorCompositeModel, composite: EditorComposite) {
        LOG.trace { "[file] called bindCompositeAsync(...) for compositeId=${compositeId.toDebugString()}" }
        lifetime.onTerminationOrNow {
            if (Disposer.isDisposed(composite) || isProjectClosing) return@onTerminationOrNow
            val textControlHost = FrontendTextControlHost.getInstance(session.appSession)
            textControlHost.editorIsReleasingLock.noReenter {
                Cancellation.executeInNonCancelableSection {
                    closeEditorComposite(session.project, composite)
                }
            }
        }
        // If the lifetime is already over, the close handler has just run, so nothing is bound or
        // mapped.
        if (lifetime.isNotAlive) return


        // The mapping is added only for a live lifetime and is removed when it ends.
        compositeToId[composite] = compositeId
        lifetime.onTermination {
            compositeToId.remove(composite)
        }

        composite.allEditors.zip(compositeModel.editors) { editor, editorModel ->
            bindFileEditor(lifetime, composite, editor, editorModel.model)
        }
        compositeModel.dynamicallyAddedEditors.change.advise(lifetime) { event ->
            if (event !is IViewableList.Event.Add) return@advise
            val editorId = event.newValue.id
            val editorModel = event.newValue.model
            val editorWithProvider = createEditorWithProvider(composite.file, lifetime, editorId, editorModel)
            val editor = editorWithProvider.fileEditor
            val provider = editorWithProvider.provider
            composite.addEditor(editor, provider)
            bindFileEditor(lifetime, composite, editor, editorModel)
        }

        composite.component.addPropertyChangeListener {
            if (it.propertyName == JBTabsImpl.PINNED.toString()) {
                compositeModel.pinned.set(it.newValue as? Boolean == true)
            }
        }
        composite.component.showingProperty().advise(lifetime) { showing ->
            compositeModel.visible.set(showing)
        }

    }

    /**
     * Runs on serviceLifetime's scope, so it can outlive the disposed composite. If the id
     * resolves to null, nothing is removed.
     */
    internal fun removeComposite(compositeIdDeferred: Deferred<RdFileEditorCompositeId?>) {
        LOG.trace { "Composite EditorComposite has been disposed. Removing it once CompositeId is available." }
        serviceLifetime.coroutineScope.launch(block = FrontendFileEditorHostRemoveCompositeClosure2(compositeIdDeferred, this))
    }

    internal fun removeComposite(compositeId: RdFileEditorCompositeId) {
        LOG.trace { "Composite EditorComposite(id=${compositeId.toDebugString()}) has been disposed. Removing it." }
        // Removing the entry ends the compositeIdLifetime that initProtocolAsync's view handed out
        // for this id.
        fileEditorsModel.backendDeferredComposites.remove(compositeId)
    }

    /**
     * Returns null if the backend gives no id, including the reopen case of
     * getCompositeIdOrReopen, or if no promised model arrives. Otherwise it returns a hint built
     * the same way as in openCompositeDeferred.
     */
    internal suspend fun preloadEditorCompositeModel(file: ThinClientVirtualFile, compositeCoroutineScope: CoroutineScope): FrontendPreloadedEditorCompositeHint? {
        // Started in the composite's scope, so it is cancelled with the composite. The same
        // Deferred is passed on below, so the backend is asked for the id only once.
        val requiredCompositeId = compositeCoroutineScope.async {
            getCompositeIdOrReopen(file)
        }

        val compositeId = requiredCompositeId.await() ?: return null
        // Destructures PromisedCompositeModel into the model's lifetime and the deferred model.
        val (compositeLifetime, deferredModel) =
            getBackendEditorProviderFlowAndLifetimePromise(requiredCompositeId, compositeCoroutineScope).await() ?: return null

        return createFrontendPreloadedHint(compositeLifetime, file, compositeId, deferredModel)
    }

    /**
     * Uses the first extension handler that accepts the project, file and model; !! throws if none
     * accepts. The created editor is tagged with editorId for editorLifetime.
     */
    private fun createEditorWithProvider(
        file: VirtualFile,
        editorLifetime: Lifetime,
        editorId: RdFileEditorId,
        editorModel: FileEditorModel
    ): FileEditorWithProvider {
        val handler = FrontendFileEditorModelHandler.EP.findFirstSafe { it.accept(session.project, file, editorModel) }!!
        return handler.createEditorWithProvider(session.project, editorLifetime, file, editorModel)
            .withFileEditorId(editorId, editorLifetime)
    }

    /**
     * Keeps an editor in sync with its backend model. Name changes become the tab display name,
     * and each batch of top/bottom updates is applied in list order.
     */
    private fun bindFileEditor(editorLifetime: Lifetime, composite: EditorComposite, editor: FileEditor, model: FileEditorModel) {
        model.name.change.advise(editorLifetime) { newName -> composite.setDisplayName(editor, newName) }
        // ADD with a null beControl does nothing. REMOVE looks the component up by id in the
        // storage matching isTop.
        val processUpdate = { update: TopBottomComponentUpdate ->
            when (update.updateType) {
                TopBottomComponentUpdateType.ADD -> update.beControl?.also { control ->
                    addComponent(editorLifetime, composite, editor, update.componentId, control, update.isTop)
                }
                TopBottomComponentUpdateType.REMOVE -> removeComponent(composite, editor, update.componentId, update.isTop)
            }
        }
        // Each time the property gets a new list, the whole batch is processed in order, so an ADD
        // followed by a REMOVE of the same id in one batch leaves no component.
        model.topBottomComponentsUpdates.view(editorLifetime) { _, updates ->
            updates.forEach { update ->
                processUpdate(update)
            }
        }
    }

    private fun addComponent(lifetime: Lifetime, composite: EditorComposite, editor: FileEditor, componentId: String, beControl: BeControl, isTop: Boolean) {
        // A nested lifetime lets one component's view be terminated on removal without ending the
        // editor, while still ending automatically when the editor's lifetime ends.
        val componentLifetime = lifetime.createNested()
        val panel = beControl.getView(componentLifetime)
        val storage = if (isTop) topComponentsStorage else bottomComponentsStorage
        // An entry already stored under the same id and side is replaced in the map.
        storage[componentId] = ComponentInfo(panel, componentLifetime)

        if (isTop) composite.addTopComponent(editor, panel) else composite.addBottomComponent(editor, panel)
    }

    private fun removeComponent(composite: EditorComposite, editor: FileEditor, componentId: String, isTop: Boolean) {
        val storage = if (isTop) topComponentsStorage else bottomComponentsStorage
        // An id that is unknown, or that was added on the other side (top vs bottom), returns
        // without doing anything.
        val (component, lifetime) = storage.remove(componentId) ?: return

        if (isTop) composite.removeTopComponent(editor, component) else composite.removeBottomComponent(editor, component)
        // Terminated after the component is detached, which releases the view created by getView.
        lifetime.terminate()
    }

    /**
     * Reentrancy guard for sendSelection: a call made while selectionChanged.fire is still running
     * is ignored.
     */
    private val selectionChange = UpdateFlag()
    private fun sendSelection(eventModel: FileEditorManagerEventModel) {
        selectionChange.ignoreOnReentrancy {
            fileEditorsModel.selectionChanged.fire(eventModel)
        }
    }

    /**
     * Asks the backend for the file's composite id. Only a successful response yields an id. A new
     * file id triggers a reopen and invalidates the old file; failures and unexpected types are
     * logged. All of these return null. require throws for files that aren't protocol files.
     */
    internal suspend fun getCompositeIdOrReopen(file: VirtualFile): RdFileEditorCompositeId? {
        require(file is IProtocolVirtualFile)
        val requestCompositeResponse = requestCompositeFromBackendAsync(file.fileId, file.backendUrl())
        return when (requestCompositeResponse) {
            is SuccessfulRequestComposite -> requestCompositeResponse.compositeId
            is FileFoundWithNewId -> {
                LOG.warn("[file] createCompositeAndModel: Received new fileId from backend. Expected fileId=${file.fileId}, new fileId=${requestCompositeResponse.newFileId}.")
                val newFileId = requestCompositeResponse.newFileId
                // the backend knows the file under a new id: reopen the editor for it and drop the old file
                reopenCompositeIfFileNotFound(file as VirtualFile, newFileId)
                // Invalidation comes after the reopen, which still needs the old file object.
                ThinClientVirtualFileManager.getInstance().invalidateFile(file.fileId)
                null
            }
            is FailedRequestComposite -> {
                LOG.warn("[file] createCompositeAndModel: Failed to request composite from backend. fileId=${file.fileId}")
                null
            }
            else -> {
                LOG.error("Invalid response type for `requestComposite. Got: ${requestCompositeResponse::class.simpleName}")
                null
            }
        }
    }

    /**
     * Replaces the editors of oldFile with ones for the file known under newFileId, on the EDT. If
     * the frontend has no file for the new id, it logs and returns. require throws if either file
     * is not a protocol file.
     */
    internal suspend fun reopenCompositeIfFileNotFound(oldFile: VirtualFile, newFileId: RdFileId) {
        require(oldFile is IProtocolVirtualFile)
        val virtualFileManager = ThinClientVirtualFileManager.getInstance()
        val newFile = virtualFileManager.getVirtualFile(newFileId)
        if (newFile == null) {
            LOG.error("[reopen after indexing] Trying to open a composite for file")
            return
        }

        require(newFile is IProtocolVirtualFile) {
            "Required a ThinClientVirtualFile, but it's not"
        }

        withContext(Dispatchers.EDT) {
            reopenVirtualFileEditor(session.project, oldFile, newFile, true)
        }
    }

    private fun VirtualFile.backendUrl(): String {
        require(this is IProtocolVirtualFile)
        val protocol = this.backendProtocol ?: "file"

        return VirtualFileManager.constructUrl(protocol, this.path)
    }

    /**
     * Blocking variant with default RPC timeouts and no file URL. A null response or any response
     * other than SuccessfulRequestComposite gives null, and no reopen is attempted.
     */
    fun requestCompositeFromBackendSync(fileId: RdFileId, project: Project): RdFileEditorCompositeId? {
        val protocol = IdeBackend.getInstance(project).protocol
        val response = fileEditorsModel.requestComposite.callSynchronously(
            RequestCompositeQuery(fileId, null),
            protocol,
            timeouts = RpcTimeouts.default
        )
        return response?.asSafely<SuccessfulRequestComposite>()?.compositeId
    }

    suspend fun requestCompositeFromBackendAsync(fileId: RdFileId, fileUrl: String? = null): RequestCompositeResponse {
        // SynchronousScheduler handles the response on whatever thread delivers it, and the caller
        // resumes with that result.
        return fileEditorsModel.requestComposite.startSuspending(RequestCompositeQuery(fileId, fileUrl), SynchronousScheduler)
    }

    /**
     * Runs in the given scope: it waits for the id and produces the deferred model paired with its
     * lifetime, or null.
     */
    internal fun getBackendEditorProviderFlowAndLifetimePromise(
        requiredCompositeId: Deferred<RdFileEditorCompositeId?>,
        scope: CoroutineScope
    ): Deferred<PromisedCompositeModel?> {
        return scope.async(block = FrontendFileEditorHostGetBackendEditorProviderFlowAndLifetimePromiseClosure(requiredCompositeId, this, scope))
    }

    /**
     * A cold flow: each collection awaits the promised model. Null emits an empty
     * EditorCompositeModel and closes the file in this window on the EDT; otherwise
     * FrontendEditorCompositeModelManager feeds the collector from the model.
     */
    internal fun getCompositeModelFromDeferredModel(
        deferred: Deferred<PromisedCompositeModel?>,
        file: VirtualFile,
        window: EditorWindow
    ): Flow<EditorCompositeModel> {
        return flow(FrontendFileEditorHostGetCompositeModelFromDeferredModelClosure(deferred, this, file, window))
    }

    /**
     * Handles later openWithFocus requests for an already-bound deferred composite by reopening it
     * in the window that holds it. It must run after bindCompositeAsync, as bindCompositeModel's
     * order ensures.
     */
    internal fun subscribeOnOpen(
        model: FileEditorCompositeModel,
        compositeIdLifetime: Lifetime,
        compositeId: RdFileEditorCompositeId,
        composite: EditorComposite
    ) {
        val file = composite.file
        LOG.trace { "[composite] subscribeOnOpen: subscribing on `openWithFocus` requests for compositeId=${compositeId.toDebugString()}" }
        model.openWithFocus.advise(compositeIdLifetime) { openRequest ->
            LOG.trace { "[composite] subscribeOnOpen: openWithFocus: ${openRequest.printToString()} for composite=${compositeId.toDebugString()}, file=${file.name}" }
            val frontendFileEditorManager = FileEditorManagerEx.getInstanceEx(session.project)
            val existingWindow = frontendFileEditorManager.windows.firstOrNull { window -> window.composites().contains(composite) }
            // The assertion only logs; a null window is still passed to openFile, which then picks
            // one.
            LOG.assertTrue(
                existingWindow != null,
                "[host] There is no window for composite=${compositeId.toDebugString()}, file=${file.name}"
            )
            // A skip is counted only when the composite isn't already selected in its window, the
            // case where opening changes the selection.
            if (existingWindow?.selectedComposite != composite) {
                disallowSelectionPumping(compositeId, openRequest.selectAsCurrent)
            }
            frontendFileEditorManager.openFile(
                composite.file,
                existingWindow,
                FileEditorOpenOptions(
                    selectAsCurrent = openRequest.selectAsCurrent,
                    requestFocus = openRequest.requestFocus,
                    forceFocus = openRequest.forceFocus
                )
            )
        }
    }

    /**
     * Raises the composite's skip count by one, so the next frontend selection of it is not sent.
     * No skip is counted when the open won't select (selectAsCurrent=false) and some editor is
     * already selected. Example: absent becomes 1, then 1 becomes 2.
     */
    @RequiresEdt
    internal fun disallowSelectionPumping(compositeId: RdFileEditorCompositeId, selectAsCurrent: Boolean) {
        ThreadingAssertions.assertEventDispatchThread()
        if (!selectAsCurrent && FileEditorManager.getInstance(session.project).selectedEditor != null) {
            LOG.trace { "[host] disallowSelectionPumping is not required since openOption.selectAsCurrent=false && FrontendFileEditorManager.selectedEditor != null" }
            return
        }
        LOG.trace { "[host] Disallowing selection pumping for compositeId=${compositeId.toDebugString()}" }
        currentlySkippingSelection.compute(compositeId) { _, skips -> skips?.plus(1) ?: 1 }
    }

    @RequiresEdt
    internal fun allowSelectionPumping(compositeId: RdFileEditorCompositeId) {
        ThreadingAssertions.assertEventDispatchThread()
        LOG.trace { "[host] Allowing selection pumping for compositeId=${compositeId.toDebugString()}" }
        // the entry is dropped once no skips are left
        currentlySkippingSelection.compute(compositeId) { _, skips -> skips?.minus(1)?.takeIf { it > 0 } }
    }

    companion object {
        /**
         * The host is a session-level service, one per ClientProjectSession.
         */
        fun getInstance(session: ClientProjectSession): FrontendFileEditorHost = session.service()

        /**
         * Stored in the editor's user data under a fixed key. Setting null clears it; writes are
         * internal to this module and go through withFileEditorId.
         */
        var FileEditor.fileEditorId: RdFileEditorId? by userData("frontendModelId")
            internal set

        /**
         * Returns the first editor of the composite carrying the id, or null.
         */
        private fun EditorComposite.getEditor(fileEditorId: RdFileEditorId): FileEditor? {
            return allEditors.firstOrNull { it.fileEditorId == fileEditorId }
        }

        /**
         * Looks up the host service on every signal rather than capturing one instance.
         */
        private fun FileEditorsModel.subscribeOnCloseFileWithCopies(session: ClientProjectSession, lifetime: Lifetime) {
            closeFileWithCopies.advise(lifetime) { fileId ->
                session.service<FrontendFileEditorHost>().closeFileWithCopies(fileId)
            }
        }
    }

    /**
     * Pairs a deferred backend model with the lifetime that bounds it; preloadEditorCompositeModel
     * and the flow closure destructure it.
     */
    data class PromisedCompositeModel(
        val lifetime: Lifetime,
        val model: DeferredCompositeModel,
    )
}
