/*
 * Per-session base class that binds IDE Documents to rd document models in
 * DocumentsOperationModel. Binding can start from the frontend: bindDocument asks the policies,
 * then puts a new model into the protocol's documents map. It can also start from the backend
 * adding an entry. Either way, MyProtocolListener's view of that map resolves a Document and calls
 * viewDocumentModel. viewDocumentModel creates the subclass synchronizer and records the binding
 * in openedDocuments, PerProtocolData and the document's binding counter. All of that is undone
 * when the per-document lifetime ends. Ids of documents that closed or failed stay in
 * recentlyClosedDocuments until the host reports them released.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.rd.util.userData
import java.util.concurrent.atomic.AtomicInteger
import com.intellij.ide.rpc.FrontendDocumentId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.SlowOperations
import com.intellij.util.ThreeState
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.getApplication
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.DocumentUniqueIdSessionRegistry
import com.jetbrains.rd.ide.document.ProtocolDocumentHost
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.model.DocumentExtension
import com.jetbrains.rd.ide.model.DocumentsOperationModel
import com.jetbrains.rd.ide.model.FrontendDocumentIdDocumentExtension
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.assertAlive
import com.jetbrains.rd.util.lifetime.plusAssign
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.services.AppLevelIdeBackend
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.atomic.AtomicLong

/**
 * The counter is stored in the document's own user data, so bindings made by hosts of different
 * sessions add to the same count.
 */
private val Document.bindingCounter by userData { AtomicInteger() }

/** true if [Document] is actively sychronized by [FrontendDocumentHost] */
val Document.isBound: Boolean get() = bindingCounter.get() > 0

/**
 * IDE-specific host for synchronizing [Document] changes with the backend.
 */
@OptIn(ExperimentalStdlibApi::class)
abstract class FrontendDocumentHost(val session: ClientAppSession) : LifetimedService(), ProtocolDocumentHost {

  companion object {
    /**
     * Logs binding progress and reports errors, including failures caught in MyProtocolListener.
     */
    protected val LOG = logger<FrontendDocumentHost>()

    /**
     * A public flag key for callers; nothing in this class reads it.
     */
    @ApiStatus.Internal
    val shouldNotWaitInitialChange = Key.create<Boolean>("FrontendDocumentHost.shouldNotWaitInitialChange")

    private val BINDING_POLICY_EP = ExtensionPointName.create<FrontendDocumentBindingPolicy>("com.intellij.rdclient.documentBindingPolicy")

    /**
     * Each client app session has its own host service instance.
     */
    fun getInstance(session: ClientAppSession): FrontendDocumentHost = session.service<FrontendDocumentHost>()

    @Deprecated("Use an overload with client app session")
    @ApiStatus.ScheduledForRemoval
    @ApiStatus.Internal
    fun getInstance(project: Project): FrontendDocumentHost = getInstance(project.frontendProjectSession.appSession)
  }

  /**
   * Filled by viewDocumentModel and emptied by the document lifetime's cleanup, so it holds
   * exactly the currently bound ids.
   */
  protected val openedDocuments: ViewableMap<RdDocumentId, Document> = ViewableMap()

  /**
   * In case document is closed and then opened again we could loose exact `clientOpenedWithError` state. To avoid this this set is used.
   * Note: the `id` can belong either to never registered or to previously unregistered documents.
   */
  private val recentlyClosedDocuments: MutableList<RdDocumentId> = mutableListOf()

  /**
   * Non-null only while bindDocument runs. Any view callback that fires while the new model is
   * being added then gets this same document back instead of creating another one.
   */
  private var currentlyBindingDocument: Document? = null

  /**
   * Only advanced by getAndSetUniqueId when its registry flag is on.
   */
  private val uniqueIdCounter = AtomicLong(0)

  /**
   * Resolved from the session protocol on every access, not cached.
   */
  @ApiStatus.Internal
  protected val documentsOperationModel: DocumentsOperationModel get() = session.protocol.documentsOperationModel

  /**
   * For each document entry in the protocol model, obtains a Document, binds it and registers
   * cleanup. Any failure is reported back through markAsFailed.
   */
  class MyProtocolListener : RootExtListener<DocumentsOperationModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: DocumentsOperationModel) {
      LOG.trace { "[service] MyProtocolListener\$extensionCreated: subscribe on `documents` model" }
      // Expects to subscribe before any document entry exists in the model.
      LOG.assertTrue(model.documents.isEmpty(), "Listener was created too last and the model was already obtained")
      model.documents.view(lifetime) documents@{ documentLifetime: Lifetime, documentId: RdDocumentId, documentModel: RdDocumentModel ->
        ThreadingAssertions.assertEventDispatchThread()
        LOG.trace { "[file] MyProtocolListener\$extensionCreated\$solutions.view\$documents.view before invokeLaterIfNeeded. document=${documentId.toDebugString()}" }
        // Cancellation is marked as failed and rethrown so it still propagates; any other
        // throwable is marked and logged without escaping the view callback.
        try {
          val document = getInstance(session).getOrCreateIdeaDocument(documentId, documentModel, documentLifetime, session.protocol)
          if (document != null) {
            getInstance(session).viewDocumentModel(documentLifetime, documentId, document, documentModel)

            // Runs when the entry leaves the map or the protocol lifetime ends. The id is
            // remembered as recently closed and its unique id is released.
            documentLifetime.onTermination {
              LOG.trace { "document lifetime is terminating. Moving it's id to recentlyClosedDocuments: documentId=${documentId.toDebugString()}" }
              getInstance(session).recentlyClosedDocuments.add(documentId)
              DocumentUniqueIdSessionRegistry.getInstance(session).unregisterUniqueId(document)
            }
          }
          else {
            LOG.warn("It's not possible to get or create a Document for ${documentId.toDebugString()}")
          }
        }
        catch (e: ProcessCanceledException) {
          getInstance(session).markAsFailed(documentId)
          throw e
        }
        catch (e: Throwable) {
          getInstance(session).markAsFailed(documentId)
          LOG.error(e)
        }
      }

      // Once the host releases a document, its id is dropped from the list, so isRecentlyClosed
      // stops reporting it.
      model.hostReleasedDocument.advise(lifetime) { documentId: RdDocumentId ->
        LOG.trace { "document was released on host. Remove it's id from recentlyClosedEditors: documentId=${documentId.toDebugString()} " }
        getInstance(session).recentlyClosedDocuments.remove(documentId)
      }
    }
  }

  /**
   * Reads the property only for the side effect of resolving the model from the session protocol;
   * the value is discarded.
   */
  fun ensureProtocolSubscriptionsReady() {
    documentsOperationModel
  }

  /**
   * Notifies the other side through clientOpenedWithError and records the id so isRecentlyClosed
   * can report it later.
   */
  private fun markAsFailed(id: RdDocumentId) {
    documentsOperationModel.clientOpenedWithError.fire(id)
    recentlyClosedDocuments.add(id)
  }

  /**
   * True only if the id is in the list and not currently open. An id that was closed and then
   * opened again returns false while it stays open.
   */
  fun isRecentlyClosed(documentId: RdDocumentId): Boolean {
    return !openedDocuments.containsKey(documentId) && documentId in recentlyClosedDocuments
  }

  /**
   * Forgets all closed or failed ids, so isRecentlyClosed returns false for every id until new
   * ones are added.
   */
  fun beforeRecoveryStarts() {
    LOG.trace { "Clear recentlyClosedDocuments before recovery starts." }
    recentlyClosedDocuments.clear()
  }

  /**
   * Lookup order is fixed. First, a frontend document registered by frontend id, whose dispose
   * callback is tied to documentLifetime. Second, the document currently inside bindDocument.
   * Third, a document already open under this id. Only then is a new document created, from a
   * virtual file or without one. The whole call runs inside a SlowOperations known-issue scope.
   */
  protected open fun getOrCreateIdeaDocument(documentId: RdDocumentId,
                                             documentModel: RdDocumentModel,
                                             documentLifetime: Lifetime,
                                             protocol: IProtocol): Document? = SlowOperations.knownIssue("IJPL-171425").use {
    val documentEntry = getAlreadyCreatedFrontendDocument(documentId, documentModel)
    if (documentEntry != null) {
      // The callback runs when this document binding's lifetime terminates.
      documentEntry.onBindingDispose?.let { disposable -> documentLifetime += { disposable() } }
      return@use documentEntry.document
    }

    currentlyBindingDocument?.let { return@use it }

    val document = openedDocuments[documentId]
    if (document != null) {
      return@use document
    }

    // A null virtual file means no file could be built for this id, so a file-less document is
    // used.
    val virtualFile = AppLevelIdeBackend.instance.tryCreateVirtualFile(documentId)
    return@use if (virtualFile == null) {
      return@use createDocumentWithoutFile(documentModel, documentId)
    }
    else {
      return@use createDocumentFromVirtualFile(documentModel, documentId, virtualFile)
    }
  }

  /**
   * The flag passed is the negation of isWriteThreadOnly, so a write-thread-only model gets false;
   * documentId is unused.
   */
  protected fun createDocumentWithoutFile(documentModel: RdDocumentModel, documentId: RdDocumentId): Document {
    return EditorFactory.getInstance().createDocument(!documentModel.isWriteThreadOnly)
  }

  /**
   * Open so subclasses can change how file-backed documents are obtained. A null result is
   * reported by MyProtocolListener as a warning.
   */
  protected open fun createDocumentFromVirtualFile(documentModel: RdDocumentModel, documentId: RdDocumentId, virtualFile: VirtualFile): Document? {
    // test hook simulating a failure of document creation
    if (Registry.`is`("rdclient.test.document.create.fail", false)) {
      throw RuntimeException("Failed to create document")
    }
    // FileDocumentManager may return null for files it does not give a document for; that null is
    // returned as is.
    return FileDocumentManager.getInstance().getDocument(virtualFile)
  }

  /**
   * Only models carrying a FrontendDocumentIdDocumentExtension can match. If several are present,
   * an error is logged and the first is used.
   */
  private fun getAlreadyCreatedFrontendDocument(documentId: RdDocumentId, documentModel: RdDocumentModel): DocumentEntry? {
    val documentExtensions = documentModel.extensions.filterIsInstance<FrontendDocumentIdDocumentExtension>()
    if (documentExtensions.size > 1) {
      Logger.getInstance("com.jetbrains.rd.ide.document").error("Document has duplicates of an extension of type ${FrontendDocumentIdDocumentExtension::class.java}")
    }
    val frontendDocumentExtension = documentExtensions.firstOrNull()
    val frontendId = frontendDocumentExtension?.frontendDocumentId?.let { FrontendDocumentId.fromString(it) }

    if (frontendId == null) return null

    // The entry is removed from the registry as it is read, so a second lookup with the same
    // frontend id gets null and a warning.
    val documentEntry = FrontendDocumentIdRegistryService.instance.getAndUnregisterDocument(frontendId)

    if (documentEntry == null) {
      LOG.warn("No document found for document which is already bind with backend: ${documentId.toDebugString()} with frontend id: $frontendId.")
      return null
    }

    return documentEntry
  }

  /**
   * Steps run in a set order: register the unique id, create the synchronizer, store the model,
   * bump the counter, record the id, schedule cleanup, then publish. Listeners therefore see a
   * fully bound document.
   */
  protected fun viewDocumentModel(documentLifetime: Lifetime,
                                  documentId: RdDocumentId,
                                  ideaDocument: Document,
                                  documentModel: RdDocumentModel) {
    ThreadingAssertions.assertEventDispatchThread()
    LOG.trace { "binding new document $documentId with frontend document $ideaDocument" }
    // The IllegalArgumentException this throws is caught by MyProtocolListener, which marks the id
    // as failed.
    require(ideaDocument is DocumentImpl) { "ideaDocument is not a DocumentImpl" }

    DocumentUniqueIdSessionRegistry.getInstance(session).run {
      // A document may carry only one unique id per session; it is released when the lifetime
      // terminates or in unregisterDocument.
      LOG.assertTrue(!hasUniqueId(ideaDocument))
      registerUniqueId(ideaDocument, documentModel.uniqueId)
    }

    LOG.info("Subscribing for document changes.")

    // Checked before the synchronizer is created, so no synchronizer is built on a lifetime that
    // has already terminated.
    documentLifetime.assertAlive()

    val documentSynchronizer = createDocumentSynchronizer(documentLifetime, documentId, ideaDocument, documentModel)

    // Stores the model for this session; putModel asserts that the document had none before.
    ideaDocument.putModel(session, documentId, documentSynchronizer)
    ideaDocument.bindingCounter.incrementAndGet()
    openedDocuments[documentId] = ideaDocument

    // Undoes the bookkeeping from the lines above when the document lifetime terminates.
    documentLifetime += {
      LOG.info("Unbinding document $documentId")
      openedDocuments.remove(documentId)
      ideaDocument.bindingCounter.decrementAndGet()
      ideaDocument.removeModel(session)
    }

    // Published on the application-level topic with the same lifetime, so listeners can scope
    // their own work to the binding.
    getApplication().messageBus.syncPublisher(FrontendDocumentHostListener.TOPIC).documentBound(
      documentLifetime, session, documentId, documentModel, ideaDocument)
  }

  /**
   * Override this method to create document synchronizer for your domain object model.
   */
  protected abstract fun createDocumentSynchronizer(lifetime: Lifetime,
                                                    documentId: RdDocumentId,
                                                    ideaDocument: Document,
                                                    documentModel: RdDocumentModel): DocumentSynchronizer

  /**
   * Returns the RD id of the document, if available.
   */
  open fun bindDocument(ideaDocument: Document): RdDocumentId? {
    // The finally block clears currentlyBindingDocument on every exit path, including exceptions.
    try {
      // A document already bound in this session returns its id at once, without asking the
      // policies.
      ideaDocument.getDocumentId(session)?.let { return it }

      if (!shouldBindDocument(ideaDocument)) return null

      // Must be set before the model is written to the documents map, so a view callback fired by
      // that write reuses this document.
      currentlyBindingDocument = ideaDocument
      val documentId = createId(ideaDocument)

      val documents = documentsOperationModel.documents
      // A model is added only when none exists under this id; an existing entry is kept and its id
      // returned.
      if (documents[documentId] == null) {
        LOG.trace { "Creating model document. ee.Path: ${documentId.toDebugString()}" }

        val extensions = FrontendDocumentExtensionsProvider.EP_NAME.extensionList.flatMap { it.getExtensions(ideaDocument) }

        documents[documentId] = createModel(ideaDocument, extensions).also {
          LOG.trace { "Created model: $it, creation side:${it.creationSide}" }
        }
      }

      LOG.info("finished registering document ${documentId.toDebugString()}")

      return documentId
    }
    finally {
      currentlyBindingDocument = null
    }
  }

  /**
   * Asks the binding policies whether the document should be bound.
   * @see FrontendDocumentBindingPolicy
   * @see FrontendDocumentBindingPolicy.shouldBind
   */
  private fun shouldBindDocument(ideaDocument: Document): Boolean {

    // Policies are asked in extension order, and UNSURE becomes null so the next policy is
    // consulted. For example, UNSURE then NO then YES yields false. If no policy answers
    // definitively, the document is not bound.
    val shouldBindDocument: Boolean = BINDING_POLICY_EP.computeSafeIfAny { policy ->
      val policyResult = policy.shouldBind(ideaDocument).also {
        LOG.trace { "Policy ${policy.javaClass.simpleName} returned $it" }
      }
      return@computeSafeIfAny policyResult.takeIf { it != ThreeState.UNSURE }
    }?.toBoolean() ?: run {
      LOG.debug("Skipping binding. None of policies explicitly stated the result")
      false
    }

    return shouldBindDocument
  }

  /**
   * Subclasses build the rd model and must include the given extensions.
   */
  protected abstract fun createModel(document: Document, extensions: List<DocumentExtension>): RdDocumentModel

  /**
   * With the registry flag on, successive calls return frontend-document-0, frontend-document-1
   * and so on; with it off, the counter is not advanced.
   */
  protected fun getAndSetUniqueId(document: Document) = if (Registry.`is`("rd.client.patch.engine.enable.unique.document.id")) "frontend-document-" + uniqueIdCounter.getAndIncrement() else ""

  /**
   * Reuses the id already known for this session; otherwise falls back to the ProtocolDocumentHost
   * implementation.
   */
  override fun createId(document: Document): RdDocumentId {
    document.getDocumentId(session)?.let { return it }

    return super.createId(document)
  }

  /**
   * Removing the entry from the documents map ends its view lifetime, which triggers the cleanup
   * registered in viewDocumentModel and MyProtocolListener.
   */
  open fun unregisterDocument(documentId: RdDocumentId) {
    ThreadingAssertions.assertEventDispatchThread()
    val model = documentsOperationModel
    // Ids added by startKeepAliveDocumentModelById are never removed here.
    if (model.keepAliveDocumentIds.contains(documentId)) {
      LOG.info("<FRONTEND> Keeping document alive: $documentId")
      return
    }

    // The document is found through openedDocuments and its session model. If it is missing,
    // assertTrue logs an error but the model is still removed.
    val document = getSynchronizer(documentId)?.document
    LOG.assertTrue(document != null)
    document?.let {
      DocumentUniqueIdSessionRegistry.getInstance(session).unregisterUniqueId(it)
    }

    model.documents.remove(documentId)
  }

  /**
   * Null when the id is not open or the document has no model in this session.
   */
  open fun getSynchronizer(documentId: RdDocumentId): DocumentSynchronizer? {
    val document = openedDocuments[documentId] ?: return null
    return document.getDocumentSynchronizer(session)
  }

  /**
   * Marks an id so that unregisterDocument leaves its model in the protocol.
   */
  @ApiStatus.Internal
  fun startKeepAliveDocumentModelById(id: RdDocumentId) {
    LOG.trace { "startKeepAliveDocumentModelById: $id" }
    documentsOperationModel.keepAliveDocumentIds.add(id)
  }
}
