/*
 * Binds frontend editors to protocol text controls in both directions for one client application
 * session. When a text control appears in a bound document, MyDocumentListener opens or reuses an
 * editor and subscribes it, or parks the model as a postponed synchronizer. When an editor is
 * created locally, bindEditor binds its document and registers a new text control model under a
 * chosen id. Subscription stores the id and an EditorSynchronizer in the editor's user data and
 * records the editor in openedEditors. The text control lifetime undoes these steps and marks the
 * id as recently closed. The nested listeners forward editor factory, selection, active-editor and
 * protocol events to the host, which updates visibility and focus on each synchronizer.
 */
package com.jetbrains.rdclient.editors

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.client.frontendSessions
import com.intellij.codeInsight.daemon.impl.EditorTrackerListener
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.assertClientIdConsistency
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceOrNull
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.KERNEL_EDITOR_ID_KEY
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.ad.isRhizomeAdRebornEnabled
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.withEachExtensionSafe
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.util.ThreeState
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.getApplication
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.editor.calculateVisibleRange
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.DocumentsOperationModel
import com.jetbrains.rd.ide.model.KernelAwareTextControlId
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.TextControlExtension
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.platform.util.idea.toEditorKind
import com.jetbrains.rd.platform.util.idea.toLocation
import com.jetbrains.rd.platform.util.noReenter
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.collections.SynchronizedMap
import com.jetbrains.rd.util.getOrCreate
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.plusAssign
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.frontendProjectSessionOrNull
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.document.FrontendDocumentHostListener
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.document.editorSynchronizer
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.editors.deferred.FrontendPostponedSynchronizersRegistry
import com.jetbrains.rdclient.editors.deferred.PostponedEditorSynchronizer
import com.jetbrains.rdclient.editors.deferred.postponedSynchronizer
import com.jetbrains.rdclient.editors.extensionProcessors.TextControlExtensionProcessor
import java.awt.Font
import java.lang.ref.WeakReference
import kotlin.jvm.optionals.getOrNull
import org.jetbrains.annotations.ApiStatus

private const val ASYNC_FILE_COMPOSITE_LOADING_KEY = "rdclient.frontend.async.editor.composite.load"

internal val logger = logger<FrontendTextControlHost>()

/**
 * Throws when no session has an editor for this id.
 */
fun TextControlId.toEditor(): Editor = toEditorOrNull() ?: error("Editor with id $this not found")

/**
 * Asks each frontend session's host in turn and returns the first editor found. A session that
 * lists the id as recently closed logs a warning and contributes null, so the search continues. An
 * overall miss is also logged.
 */
fun TextControlId.toEditorOrNull(): Editor? {
  return application.frontendSessions
    .asSequence()
    .mapNotNull { appSession ->
      val editorHost = FrontendTextControlHost.getInstance(appSession)
      if (editorHost.isRecentlyClosed(this)) {
        logger.warn("Editor $this was recently closed")
        null
      }
      else {
        editorHost.getEditor(this)
      }
    }
    .firstOrNull()
    .also {
      if (it == null) {
        logger.warn("Failed to find an editor for: $this")
      }
    }
}

/**
 * Subclasses supply createModel and createSynchronizer, and the host keeps the id, editor and
 * synchronizer bookkeeping around them.
 */
abstract class FrontendTextControlHost(
  protected val session: ClientAppSession,
) : LifetimedService() {
  /**
   * Application-bus publisher, so listeners hear bindings from every session's host.
   */
  private val publisher: FrontendTextControlHostListener =
    getApplication().messageBus.syncPublisher(FrontendTextControlHostListener.TOPIC)

  private val documentHost = FrontendDocumentHost.getInstance(session)

  /**
   * Set only while bindEditor runs. Any ensureEditorOpened call made in that window returns this
   * editor instead of opening another one.
   */
  private var currentlyBindingEditor: Editor? = null

  /**
   * Text control ids of subscribed editors, mapped to those editors. Entries are added in
   * subscribeForEditor and removed when the text control lifetime ends or in onTextControlClosed.
   */
  protected val openedEditors = ViewableMap<TextControlId, Editor>(SynchronizedMap())

  /**
   * Held weakly so released editors are not kept alive. selectionChanged compares against this
   * list to hide editors that have left the selection.
   */
  private var prevVisibleEditors: List<WeakReference<Editor>> = listOf()

  /**
   * Ids whose text control lifetime has ended. They leave the list when the backend reports the
   * editor released, or when recovery begins.
   */
  private val recentlyClosedEditors: MutableList<TextControlId> = mutableListOf()

  /**
   * Pairs a deferred text control's model with its document, as returned by getTextModelDeferred
   * before any editor is bound.
   */
  @ConsistentCopyVisibility
  data class NotBoundTextControl internal constructor(
    val textControlModel: TextControlModel,
    val document: Document,
  )

  /**
   * A live view of openedEditors, not a copy.
   */
  val currentOpenedEditors: Map<TextControlId, Editor>
    get() = openedEditors

  protected val documentsOperationModel: DocumentsOperationModel
    get() = session.protocol.documentsOperationModel

  /**
   * Returns the model and document of a text control whose frontend binding was deferred.
   */
  @ApiStatus.Internal
  suspend fun getTextModelDeferred(textControlId: TextControlId): NotBoundTextControl? {
    // Postponed synchronizers exist only when the async composite registry flag is on. Otherwise
    // this throws IllegalStateException.
    check(Registry.`is`("rdclient.frontend.async.editor.composite.load")) { "Trying to access deferred model with blocking editor/composite creation enabled" }

    val postponedSynchronizer = textControlId.postponedSynchronizer

    // A postponed entry is removed by restoreFromPostponed once an editor binds, so a missing
    // entry can also mean the binding already happened.
    checkNotNull(postponedSynchronizer) {
      "Could not found postponed synchronizer for textControlId=${textControlId.toDebugString()}. That either means that the textControlId is not yet processed for the document, either that editor has been already bound"
    }

    val document = postponedSynchronizer.document
    val documentSynchronizer = document.getDocumentSynchronizer(session)
    // Waiting happens only when the do-not-wait registry flag is on and the document is not
    // flagged shouldNotWaitInitialChange. Synchronizers that are not patch-engine based never
    // wait.
    if (Registry.`is`("remoteDev.do.not.wait.document.content") && document.getUserData(FrontendDocumentHost.shouldNotWaitInitialChange) != true) {
      (documentSynchronizer as? PatchEngineDocumentSynchronizer)?.waitForInitialDocumentChange()
    }

    return NotBoundTextControl(postponedSynchronizer.editorModel, document)
  }

  /**
   * see: com.jetbrains.rdclient.document.FrontendDocumentHostListener.documentBound
   */
  internal fun bindTextControl(textControlLifetime: Lifetime,
                      textControlId: TextControlId,
                      textControlModel: TextControlModel,
                      editor: Editor): Unit {
    val projectSession = session.getProjectSession(textControlId.projectId)

    val publisher = publisher
    // beforeEditorBound fires before subscribeForEditor; editorBound fires at the end of
    // subscribeForTextControlChanges.
    publisher.beforeEditorBound(textControlLifetime, session, textControlId, textControlModel, editor)
    logger.trace { "[file] bindTextControl: Call subscribeForEditor(...)" }
    subscribeForEditor(textControlLifetime, projectSession, session, textControlId, textControlModel, editor)

    // Marking the id lets toEditorOrNull warn about a closed editor instead of simply missing it,
    // until the backend's release notice clears the id.
    textControlLifetime.onTermination {
      logger.trace { "[file] textControl lifetime is terminating. Moving `textControlId` to `recentlyClosedEditors`. textControlId=${textControlId.toDebugString()}" }
      recentlyClosedEditors += textControlId
    }
  }

  /**
   * Removes [textControlId] from the recently closed text controls.
   */
  open fun removeClosedEditor(textControlId: TextControlId): Unit {
    removeClosedEditorFor(textControlId)
  }

  fun removeClosedEditorFor(textControlId: TextControlId): Unit {
    recentlyClosedEditors -= textControlId
  }

  fun isRecentlyClosed(textControlId: TextControlId): Boolean {
    // An id is reported as recently closed only while it is absent from openedEditors. A reopened
    // id counts as open even if it is still listed.
    return !openedEditors.containsKey(textControlId) && recentlyClosedEditors.contains(textControlId)
  }

  fun beforeRecoveryStarts(): Unit {
    logger.trace { "Clear recentlyClosedEditors before recovery starts." }
    // Ids recorded before recovery are forgotten, so later lookups do not report them as recently
    // closed.
    recentlyClosedEditors.clear()
  }

  protected open fun editorCreated(event: EditorFactoryEvent): Unit {
    // Editors without a project are never bound. Protocol subscriptions are ensured before the
    // already-bound and disposed checks, so they run even for editors that are then skipped.
    event.editor.project ?: return
    FrontendDocumentHost.getInstance(session).ensureProtocolSubscriptionsReady()
    if (event.editor.isAlreadyBound()) return
    if (event.editor.isDisposed) { return }

    // bindEditor asserts the event dispatch thread, and here it runs under write-intent read
    // access.
    WriteIntentReadAction.run(Runnable {
      bindEditor(event.editor)
    })
  }

  /**
   * True only while editorReleasedFor is running for this editor.
   */
  fun isEditorClosing(editor: Editor): Boolean = editor.getUserData(editorClosingKey) ?: false

  open fun editorReleased(event: EditorFactoryEvent): Unit {
    editorReleasedFor(event)
  }

  fun editorReleasedFor(event: EditorFactoryEvent) {
    FrontendDocumentHost.getInstance(session).ensureProtocolSubscriptionsReady()
    val editor = event.editor

    // The flag is cleared in finally, so an exception in editorReleasedImpl never leaves the
    // editor marked as closing.
    editor.putUserData(editorClosingKey, true)
    try {
      editorReleasedImpl(event)
    } finally {
      editor.putUserData(editorClosingKey, null)
    }
  }

  /**
   * Both isEditorClosing and editorReleasedFor read the flag through this overridable key.
   */
  protected open val editorClosingKey: Key<Boolean>
    get() = FrontendTextControlHost.editorClosingKey

  protected open fun editorReleasedImpl(event: EditorFactoryEvent): Unit {
    val textControlId = findTextControlFrom(event) ?: return
    logger.info("Editor released: ${textControlId.toDebugString()}")
    val documentId = textControlId.documentId
    // Releases of editors whose document is not in the operations model are ignored.
    val documentModel = documentsOperationModel.documents[documentId]?.textControls ?: return

    // createEditor's release handler takes the same noReenter guard. Removing the text control
    // here ends its lifetime, but that does not release the editor a second time from inside this
    // block.
    noReenter(this@FrontendTextControlHost.editorIsReleasingLock) {
      val removedTextControlId = documentModel.remove(textControlId)
      // The document is unregistered only if this removal emptied its text control map. For
      // example, a document with two tabs stays registered after the first tab closes.
      if (removedTextControlId != null && documentModel.isEmpty()) {
        documentHost.unregisterDocument(documentId)
      }
    }
  }

  protected open fun findTextControlFrom(event: EditorFactoryEvent): TextControlId? {
    return event.editor.textControlId
  }

  open fun selectionChanged(event: FileEditorManagerEvent): Unit {
    // Only text editors count as visible; other file editors are dropped.
    val newVisibleEditors = event.manager.selectedEditors.mapNotNull { (it as? TextEditor)?.editor }
    updateFromFrontend {
      // Synchronizers come from user data, so unsubscribed editors and cleared weak references
      // contribute nothing.
      val oldTextControls = prevVisibleEditors.mapNotNull { it.get()?.getUserData(textControlSynchronizerKey) }
      val newTextControls = newVisibleEditors.mapNotNull { it.getUserData(textControlSynchronizerKey) }
      for (textControl in oldTextControls) {
        if (textControl !in newTextControls) {
          // Each visibility change runs under the client id stored in the text control id.
          ClientId.withExplicitClientId(ClientId(textControl.textControlId.clientId)) {
            textControl.setVisible(false)
          }
        }
      }
      for (textControl in newTextControls) {
        ClientId.withExplicitClientId(ClientId(textControl.textControlId.clientId)) {
          textControl.setVisible(true)
        }
      }
      prevVisibleEditors = newVisibleEditors.map { WeakReference(it) }
    }

    // The previous editor always loses focus. The new one gains it only if its content component
    // has focus, or always in a headless environment.
    event.oldEditor.let { (it as? TextEditor)?.editor?.getEditorSynchronizer(session) }?.setFocused(false)
    val newEditor = (event.newEditor as? TextEditor)?.editor as? EditorImpl ?: return

    val hasFocus = UIUtil.hasFocus(newEditor.contentComponent) || ApplicationManager.getApplication().isHeadlessEnvironment
    if (hasFocus) {
      newEditor.getEditorSynchronizer(session)?.setFocused(true)
    }
  }

  protected open fun subscribeForEditor(
    lifetime: Lifetime,
    projectSession: ClientProjectSession?,
    appSession: ClientAppSession,
    actualTextControlId: TextControlId,
    textControlToSubscribe: TextControlModel,
    editor: Editor
  ): Unit {
    // Subscribing the same editor twice fails here. The key is set below by
    // storeTextControlReference and cleared when the lifetime ends.
    require(editor.getUserData(textControlKey) == null) { "subscribing on already registered editor" }

    // Extension processors run against the model before the id is stored on the editor or added to
    // openedEditors.
    TEXT_CONTROL_EXTENSION_EP.withEachExtensionSafe(lifetime.coroutineScope) {
      it.process(editor, textControlToSubscribe, session, lifetime, actualTextControlId)
    }
    storeTextControlReference(editor, actualTextControlId)
    logger.trace { "[file] subscribeForEditor: add editor to _openedEditors. textControlId=${actualTextControlId.toDebugString()}" }
    openedEditors[actualTextControlId] = editor
    val location = actualTextControlId.kind
    // A mismatch between the id's kind and the editor's kind is only logged, and the id is kept as
    // it is.
    if (location != editor.editorKind.toLocation()) {
      logger.debug("TextControlLocation differs from actual location for editor, expected=$location, actual=${editor.editorKind.toLocation()}, editor=$editor")
    }

    // onTextControlClosed, registered later in subscribeForTextControlChanges, clears the same map
    // entry and key; removing them twice has no further effect.
    lifetime += {
      logger.trace { "[file] subscribeForEditor\$onSomeLifetimeTermination: remove editor from _openedEditors. textControlId=${actualTextControlId.toDebugString()}" }
      openedEditors.remove(actualTextControlId)
      clearTextControlReference(editor)
    }

    WriteIntentReadAction.run(Runnable {
      subscribeForTextControlChanges(projectSession, appSession, actualTextControlId, textControlToSubscribe, lifetime, editor)
    })
  }

  protected open fun storeTextControlReference(editor: Editor, actualTextControlId: TextControlId): Unit {
    ClientId(actualTextControlId.clientId).assertClientIdConsistency("storeTextControlReference.actualTextControlId.clientId")
    editor.putUserData(textControlKey, actualTextControlId)
  }

  protected open fun clearTextControlReference(editor: Editor): Unit {
    editor.putUserData(textControlKey, null)
  }

  /**
   *
   * @return editor if it was actually used/created or null
   */
  protected open fun ensureEditorOpened(textControlId: TextControlId, lifetime: Lifetime, activate: Boolean, isViewer: Boolean = false): Editor? {
    // During bindEditor, the editor being bound is returned without running a command or creating
    // an editor.
    if (currentlyBindingEditor != null) {
      return currentlyBindingEditor
    }

    val documentId = textControlId.documentId
    logger.info("Trying to open backend textControl on frontend. Document: ${documentId.toDebugString()}.")

    var editor: Editor? = null
    val project = textControlId.projectId?.toProject()

    // Creation runs as a command with an empty name on the id's project, which may be null.
    CommandProcessor.getInstance().executeCommand(project, {
      editor = createEditor(textControlId, lifetime, activate, isViewer)
      // The kernel editor id carried by kernel-aware ids is copied onto the editor, including an
      // existing editor returned by createEditor.
      if (textControlId is KernelAwareTextControlId) {
        editor?.putUserData(KERNEL_EDITOR_ID_KEY, EditorId.deserializeFromString(textControlId.kernelEditorId))
      }
    }, "", null)

    if (editor == null) {
      logger.warn("Failed to ensure that an editor is opened for Document: ${documentId.toDebugString()}")
    }

    return editor
  }

  private fun registerTextControl(documentId: RdDocumentId, documentModel: RdDocumentModel, editor: Editor): Unit {
    require(editor.getUserData(textControlKey) == null) { "registering already registered editor" }

    with(documentModel.textControls) {
      val location = editor.editorKind.toLocation()

      // Binding fails unless the editor already carries a kernel editor id.
      val codeInsightEditorId = checkNotNull(editor.getUserData(KERNEL_EDITOR_ID_KEY)) {
        "Editor $editor doesn't have registered kernel ID. Probably it wasn't created by EditorFactory"
      }

      // Default id: tab index 1 at the editor's location, under the current client id.
      var textControlId: TextControlId = KernelAwareTextControlId(
        kernelEditorId = codeInsightEditorId.serializeToString(),
        documentId = documentId,
        tabIndex = 1,
        kind = location,
        clientId = ClientId.current.value,
        projectId = editor.project?.getRdProjectId()
      )

      // If the model holds exactly one text control with no opened editor, that id is reused. Two
      // or more such entries fail the require.
      val unregisteredTabs = this.keys.filter { it !in openedEditors }
      if (unregisteredTabs.isNotEmpty()) {
        require(unregisteredTabs.size == 1) { "More than one unbinded textControls" }
        textControlId = unregisteredTabs.single()
      } else {
        // Otherwise the tab index is one past the highest already used at this location; for
        // example, tabs 1 and 3 give 4. If the location has no tabs yet, the index stays 1.
        val currentLocationTabIndexes = this.keys.filter { it.kind == location }.map { it.tabIndex }
        if (currentLocationTabIndexes.isNotEmpty()) {
          textControlId = KernelAwareTextControlId(
            kernelEditorId = codeInsightEditorId.serializeToString(),
            documentId = documentId,
            tabIndex = currentLocationTabIndexes.maxOrNull()!! + 1,
            kind = location,
            clientId = ClientId.current.value,
            projectId = editor.project?.getRdProjectId()
          )
        }
      }

      logger.info("<FRONTEND> Removing keepalive for document $documentId -- going from 0 to 1 text controls")
      // Any keep-alive entry for the document is dropped once the document gains a text control.
      if (documentsOperationModel.keepAliveDocumentIds.remove(documentId)) {
        logger.debug("<FRONTEND> Removed keepalive for document $documentId")
      }
      // getOrCreate leaves an existing model alone, so a reused id keeps its model and the initial
      // values below are not applied to it.
      getOrCreate(textControlId) {
        logger.debug("Adding textControl to the model. Document: ${documentId.toDebugString()} ")

        val textControlExtensions = FrontendEditorExtensionsProvider.EP_NAME.extensions
          .flatMap { it.getExtensions(session, editor) }
          .toTypedArray()

        return@getOrCreate createModel(it, editor, textControlExtensions).apply {
          visibleRange.set(editor.calculateVisibleRange())
          spaceWidth.set(EditorUtil.getSpaceWidth(Font.PLAIN, editor))
          isReadonly.set(editor.isViewer)
          doNotSyncState.set(true)
        }
      }

      // Focus is true only when the IDE focus owner of the id's project is this editor's content
      // component.
      editor.getEditorSynchronizer(session)?.setVisible(true)
      val focusedEditor = (IdeFocusManager.getInstance(textControlId.projectId?.toProject()).focusOwner as? EditorComponentImpl)?.editor
      val isFocused = (focusedEditor == editor)
      logger.trace("Updating focus for ${editor.textControlId}. isFocused = $isFocused")
      editor.getEditorSynchronizer(session)?.setFocused(isFocused)
    }
  }

  /**
   * Builds the protocol model for a text control created from the frontend. registerTextControl
   * then sets its visible range, space width, read-only flag and doNotSyncState.
   */
  abstract fun createModel(editorId: TextControlId, editor: Editor, textControlExtensions: Array<TextControlExtension>): TextControlModel

  /**
   * Returns the existing editor bound to [textControlId] or creates a new one that is released when [lifetime] terminates.
   */
  protected open fun createEditor(textControlId: TextControlId, lifetime: Lifetime, activate: Boolean, isViewer: Boolean): Editor? {
    val documentId = textControlId.documentId
    val document = documentHost.getSynchronizer(documentId)?.document
    if (document == null) {
      logger.warn("Unable to find a document for ${documentId.toDebugString()}")
      return null
    }
    val editorFactory = EditorFactory.getInstance()
    val editorKind = textControlId.kind.toEditorKind()
    val project = textControlId.projectId?.toProject()
    // An editor for the same document and project that is already tagged with this id is returned
    // as is, with no release handler added.
    val editor = editorFactory.editors(document, project)
      .filter { it.textControlId == textControlId }
      .findFirst().getOrNull()
    if (editor != null) {
      logger.trace { "Found existing editor for document with provided textControlId. documentId=${documentId.toDebugString()}, textControlId=${textControlId.toDebugString()}" }
      return editor
    }
    // The kernel editor id stays on the document only while the editor is created and initialized.
    // It is removed in finally, even if either step throws.
    hackyPutEditorIdToDocument(document, textControlId)
    val ex: EditorEx
    try {
      ex = editorFactory.createEditor(document, project, editorKind) as EditorEx
      ex.isViewer = isViewer
      initEditor(documentId, ex, project)
    }
    finally {
      hackyRemoveEditorIdFromDocument(document)
    }

    // Ending the lifetime releases the created editor unless it is already disposed. The noReenter
    // guard skips this while editorReleasedImpl holds the same lock.
    lifetime.onTermination {
      noReenter(editorIsReleasingLock) {
        if (!ex.isDisposed) {
          logger.info("Releasing editor: ${textControlId.toDebugString()}")
          EditorFactory.getInstance().releaseEditor(ex)
        }
      }
    }

    return ex
  }

  /**
   * Hook for subclasses, empty by default.
   */
  protected open fun initEditor(documentId: RdDocumentId, ex: EditorEx, project: Project?): Unit {

  }

  /**
   * Binds a locally created editor: binds its document, then registers a text control for it in
   * the document model. It must run on the event dispatch thread. currentlyBindingEditor is reset
   * in finally on every exit, including early returns.
   */
  fun bindEditor(editor: Editor): Unit {
    logger.trace { "Binding editor $editor under ${ClientId.current}" }
    ThreadingAssertions.assertEventDispatchThread()

    if (!shouldBind(editor)) return

    try {
      currentlyBindingEditor = editor
      val document = editor.document
      val documentId = documentHost.bindDocument(document)
      if (documentId == null) {
        logger.warn("Document $document is not bound. Skipping editor binding")
        return
      }

      val documentSynchronizer = documentHost.getSynchronizer(documentId)
      if (documentSynchronizer == null) {
        logger.error("No synchronizer for $documentId")
        return
      }
      registerTextControl(documentId, documentSynchronizer.modelDocument, editor)
    }
    finally {
      currentlyBindingEditor = null
    }
  }

  /**
   * Asks the binding policies in extension order and takes the first answer that is not UNSURE.
   * For example, policies answering UNSURE, NO, YES give NO. If no policy decides, the editor is
   * not bound.
   */
  open fun shouldBind(editor: Editor): Boolean {
    var result: ThreeState = ThreeState.UNSURE
    BINDING_POLICY_EP.findFirstSafe {
      val policyResult = it.shouldBind(editor)
      logger.trace { "Policy ${it::class.java.simpleName} returned $policyResult" }
      if (policyResult != ThreeState.UNSURE) {
        result = policyResult
        true
      } else {
        false
      }
    }

    if (result == ThreeState.UNSURE) {
      logger.debug("Skipping binding. None of policies explicitly stated the result")
    }

    return result == ThreeState.YES
  }

  /**
   * Bind the editor and document to propagate changes between them
   */
  protected open fun subscribeForTextControlChanges(
    projectSession: ClientProjectSession?,
    appSession: ClientAppSession,
    textControlId: TextControlId,
    textControlModel: TextControlModel,
    textControlLifetime: Lifetime,
    editor: Editor
  ): Unit {

    ThreadingAssertions.assertEventDispatchThread()

    // Create disposable with lifetime of textControl's
    val textControlDisposable = textControlLifetime.createNestedDisposable("Disposable for lifetime of a model textControl with id: $textControlId")

    val editorSynchronizer = createSynchronizer(
      textControlLifetime,
      editor,
      projectSession,
      appSession,
      textControlId,
      textControlModel,
      textControlDisposable
    )

    // Before the synchronizer is stored on the editor, any state kept by a postponed synchronizer
    // for this id is replayed into it and the registry entry is removed.
    editorSynchronizer.restoreFromPostponed()
    editor.putUserData(textControlSynchronizerKey, editorSynchronizer)

    textControlLifetime.onTermination {
      onTextControlClosed(editor)
      editor.putUserData(textControlSynchronizerKey, null)
    }

    // editorBound is published last, once the synchronizer is reachable through the editor's user
    // data.
    publisher.editorBound(textControlLifetime, appSession, textControlId, textControlModel, editor)
  }

  abstract fun createSynchronizer(
    textControlLifetime: Lifetime,
    editor: Editor,
    projectSession: ClientProjectSession?,
    session: ClientAppSession,
    textControlId: TextControlId,
    textControl: TextControlModel,
    textControlDisposable: Disposable
  ): EditorSynchronizer

  protected open fun onTextControlClosed(editor: Editor): Unit {
    // Throws if the id key has already been cleared from the editor.
    val textControlId = requireNotNull(editor.getUserData(textControlKey)) { "Closing TextControl without editor key" }

    logger.info("Closing ${textControlId.toDebugString()} ...")

    if (textControlId in openedEditors) {
      logger.trace { "[file] onTextControlClosed: remove editor from _openedEditors. textControlId=${textControlId.toDebugString()}" }
      openedEditors.remove(textControlId)
    }
    editor.putUserData(textControlKey, null)
  }

  protected open val textControlKey: Key<TextControlId>
    get() = textControlIdKey

  open val textControlSynchronizerKey: Key<EditorSynchronizer>
    get() = FrontendTextControlHost.textControlSynchronizerKey

  /**
   * Runs block directly after asserting that the caller is on the event dispatch thread.
   */
  protected fun updateFromFrontend(block: () -> Unit) {
    ThreadingAssertions.assertEventDispatchThread()
    block()
  }

  /**
   * Shared noReenter guard for editorReleasedImpl and the editor release scheduled in
   * createEditor.
   */
  val editorIsReleasingLock: Any = Any()

  /**
   * Returns a copy, so callers can iterate while editors open or close.
   */
  val editorsIds: List<TextControlId>
    get() = openedEditors.keys.toList()

  /**
   * Returns the opened editors for the document's text controls and skips ids with no editor. An
   * unknown document gives an empty list.
   */
  fun getEditorsIds(documentId: RdDocumentId): List<Editor> {
    return documentHost.getSynchronizer(documentId)?.modelDocument?.textControls?.mapNotNull { getEditor(it.key) } ?: emptyList()
  }

  val editors: List<Editor>
    get() = openedEditors.values.toList()

  @Deprecated("use toEditor()", ReplaceWith("textControlId.toEditor()"))
  fun getEditor(textControlId: TextControlId): Editor? {
    return openedEditors[textControlId]
  }

  /**
   * Acts only when isRhizomeAdRebornEnabled is set. The document must not already carry a kernel
   * editor id. Ids that are not kernel-aware put nothing.
   */
  private fun hackyPutEditorIdToDocument(document: Document, textControlId: TextControlId) {
    if (isRhizomeAdRebornEnabled) {
      ThreadingAssertions.assertEventDispatchThread()
      require(document.getUserData(KERNEL_EDITOR_ID_KEY) == null) { "editorId is not expected to be in document's user data but found ${document.getUserData(KERNEL_EDITOR_ID_KEY)}" }
      if (textControlId is KernelAwareTextControlId) {
        val editorId = EditorId.deserializeFromString(textControlId.kernelEditorId)
        document.putUserData(KERNEL_EDITOR_ID_KEY, editorId)
      }
    }
  }

  private fun hackyRemoveEditorIdFromDocument(document: Document) {
    if (isRhizomeAdRebornEnabled) {
      ThreadingAssertions.assertEventDispatchThread()
      document.removeUserData(KERNEL_EDITOR_ID_KEY)
    }
  }

  /**
   * Does nothing for ids without a postponed synchronizer.
   */
  private fun EditorSynchronizer.restoreFromPostponed() {
    val synchronizer = this.textControlId.postponedSynchronizer
    if (synchronizer == null) return

    getApplication().service<FrontendPostponedSynchronizersRegistry>().remove(this.textControlId)
    synchronizer.restoreTo(this)
  }

  /**
   * Routes editor factory events to the host of the editor's project session. Editors whose
   * project has no frontend session, or whose project is disposed, are ignored.
   */
  class MyEditorFactoryListener : EditorFactoryListener {
    override fun editorCreated(event: EditorFactoryEvent) {
      FrontendTextControlHost.tryGetInstance(event.editor.project)?.editorCreated(event)
    }

    override fun editorReleased(event: EditorFactoryEvent) {
      FrontendTextControlHost.tryGetInstance(event.editor.project)?.editorReleased(event)
    }
  }

  /**
   * Recomputes visibility for every opened editor that has a synchronizer. An editor is visible if
   * it is active or its content component is showing.
   */
  class MyEditorTrackerListener(private val project: Project) : EditorTrackerListener {
    override fun activeEditorsChanged(activeEditors: List<Editor>) {
      val host = FrontendTextControlHost.tryGetInstance(project) ?: return

      host.updateFromFrontend {
        host.openedEditors.values.forEach { editor ->
          val synchronizer = editor.editorSynchronizer ?: return@forEach

          val isActive = editor in activeEditors
          val isShowing = UIUtil.isShowing(editor.contentComponent)
          logger.trace { "activeEditorsChanged: $editor isActive=$isActive, isShowing=$isShowing" }
          ClientId.withExplicitClientId(ClientId(synchronizer.textControlId.clientId)) {
            synchronizer.setVisible(isActive || isShowing)
          }
        }
      }
    }
  }

  /**
   * For each text control that appears in a bound document, opens and binds an editor. When the
   * model defers frontend binding, it registers a postponed synchronizer for getTextModelDeferred
   * instead.
   */
  class MyDocumentListener : FrontendDocumentHostListener {

    override fun documentBound(lifetime: Lifetime, session: ClientAppSession, documentId: RdDocumentId, documentModel: RdDocumentModel, document: Document) {
      val host = FrontendTextControlHost.getInstance(session)

      logger.trace { "[file] MyDocumentListener\$documentBound: Got new document. Advise on `textControls` map. documentId=${documentId.toDebugString()}" }
      documentModel.textControls.view(lifetime) { textControlLifetime, textControlId, textControlModel ->
        logger.trace { "[file] MyDocumentListener\$documentBound\$textControls.view: Got new textControl. textControlId=${textControlId.toDebugString()}" }

        try {
          // A missing focus flag or read-only value counts as false.
          val activate = textControlModel.focusOnCreation ?: false
          val isViewer = textControlModel.isReadonly.valueOrNull ?: false
          if (!textControlModel.deferFrontendBound) {
            // If no editor can be opened, this text control stays unbound.
            val editor = host.ensureEditorOpened(textControlId, textControlLifetime, activate, isViewer) ?: return@view
            host.bindTextControl(textControlLifetime, textControlId, textControlModel, editor)
          }
          else {
            logger.trace{ "Adding new postponed synchronizer for textControlId=${textControlId.toDebugString()}" }
            getApplication().service<FrontendPostponedSynchronizersRegistry>()
              .put(PostponedEditorSynchronizer.create(textControlLifetime, textControlId, textControlModel, document, session))
          }
        }
        catch (e: ProcessCanceledException) {
          // Cancellation is rethrown. Any other failure is logged, so one bad text control does
          // not stop the view from handling later ones.
          throw e
        }
        catch (e: Throwable) {
          logger.error(e)
        }
      }
    }
  }

  /**
   * When the backend reports an editor released, its id is removed from the recently closed list.
   */
  class MyProtocolListener : RootExtListener<DocumentsOperationModel> {

    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: DocumentsOperationModel) {
      logger.trace { "[service] MyProtocolListener\$extensionCreated: subscribe on `hostReleasedEditor` model" }
      model.hostReleasedEditor.advise(lifetime) {
        logger.trace { "textControl was released on host. Remove it's id from recentlyClosedEditors: textControlId=$it " }
        FrontendTextControlHost.getInstance(session).removeClosedEditor(it)
      }
    }
  }

  class MyFileEditorManagerListener : FileEditorManagerListener {
    override fun selectionChanged(event: FileEditorManagerEvent) {
      // Forwards the selection change to the host of the event's project under the current client
      // id.
      ClientId.withClientId(ClientId.current) {
        val host = FrontendTextControlHost.getInstance(event.manager.project)
        host.selectionChanged(event)
      }
    }
  }

  companion object {
    val textControlIdKey = Key<TextControlId>("TextControlModelIdKey")
    private val editorClosingKey: Key<Boolean> = Key<Boolean>("FrontendTextControlHost.editorClosing")
    val textControlSynchronizerKey = Key<EditorSynchronizer>("FrontendEditorSynchronizer")
    /**
     * Editors with any value under this key count as already bound, and editorCreated skips them.
     */
    val BackendBoundEditor: Key<Boolean> = Key<Boolean>("BackendBoundEditor")

    private val BINDING_POLICY_EP = ExtensionPointName.create<FrontendTextControlBindingPolicy>("com.intellij.rdclient.textControlBindingPolicy")
    private val TEXT_CONTROL_EXTENSION_EP = ExtensionPointName.create<TextControlExtensionProcessor>("com.intellij.rdclient.textControlExtensionProcessor")

    private fun Editor.isAlreadyBound(): Boolean {
      return getUserData(BackendBoundEditor) != null
    }

    @Deprecated("Use an overload with client session")
    @ApiStatus.Internal
    fun tryGetInstance(project: Project?): FrontendTextControlHost? {
      if (project != null && !project.isDisposed) {
        val session = project.frontendProjectSessionOrNull ?: return null
        return session.appSession.serviceOrNull<FrontendTextControlHost>()
      }
      return null
    }

    @Deprecated("Use an overload with client session")
    @ApiStatus.Internal
    fun getInstance(project: Project): FrontendTextControlHost {
      val session = project.frontendProjectSession
      return getInstance(session.appSession)
    }

    fun getInstance(session: ClientAppSession): FrontendTextControlHost {
      return session.service<FrontendTextControlHost>()
    }
  }
}
