/*
 * Connects IntelliJ document and editor markup models to protocol markup models that are published
 * on the document and text-control models. When a document or editor is bound, the listeners call
 * the companion helpers. For each document (one per project key) and each editor, the host builds
 * an RdMarkupModel from extension-point extensions, a compound highlighter handler, a suppressable
 * wrapper and a FrontendMarkupContributor bound to that wrapper. It then stores the contributor
 * and wrapper in user data for later lookup. Everything is tied to the passed lifetime. When the
 * adapter factory yields null, an RdEmptyMarkupModel is published instead, and the extension
 * properties at the end read the backend daemon state through the stored document contributor.
 */
package com.jetbrains.rdclient.daemon.components

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.getOrCreateUserDataUnsafe
import com.intellij.openapi.util.removeUserData
import com.jetbrains.rd.ide.document.getMarkups
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.editor.getMarkup
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.BackendHighlightingProgressStateEnum
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.RdDaemonModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdEmptyMarkupModel
import com.jetbrains.rd.ide.model.RdMarkupKey
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.CompoundHighlighterModelsHandler
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterFactory
import com.jetbrains.rdclient.daemon.FrontendMarkupContributor
import com.jetbrains.rdclient.daemon.HighlighterRangeRepairer
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport
import com.jetbrains.rdclient.daemon.RecyclingHighlighterStorage
import com.jetbrains.rdclient.daemon.suppressors.HighlighterElementSuppressorFactory
import com.jetbrains.rdclient.daemon.suppressors.ProtocolSuppressableMarkupModel
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.document.FrontendDocumentHostListener
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener

/**
 * Open service class: the companion resolves it through getInstance, so a subclass registered as
 * the service supplies its protected hooks to both listeners.
 */
open class FrontendMarkupHost {

  @Suppress("UNUSED_PARAMETER")
  class MyEditorListener : FrontendTextControlHostListener {
    override fun beforeEditorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {
      // When no project session is found for the id, no project-specific document markup is added
      // here; the document listener still adds the project-independent one.
      val projSession = appSession.getProjectSession(textControlId.projectId)

      if (projSession != null) {
        val document = editor.document
        val documentId = document.getDocumentId(appSession) ?: return
        // The !! assumes every document with an id has a synchronizer; otherwise this throws.
        val synchronizer = FrontendDocumentHost.getInstance(appSession).getSynchronizer(documentId)!!

        // Uses the document lifetime, not the editor lifetime, so the document markup outlives
        // this editor; a second editor of the same document and project is skipped by the key
        // check in addProtocolDocumentMarkupModel.
        addProtocolDocumentMarkupModel(synchronizer.documentLifetime,
                                       projSession,
                                       appSession,
                                       documentId,
                                       synchronizer.modelDocument,
                                       editor.document)
      }
    }

    override fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {
      val projSession = appSession.getProjectSession(textControlId.projectId)
      // The project session may be null here and is passed on as is; the result is null only when
      // the editor adapter factory returns null.
      val protocolMarkup = getInstance().createProtocolEditorMarkupModel(lifetime, projSession, appSession, editor)
      if (protocolMarkup == null) {
        // The text-control model gets a value in every case: an empty model when no protocol
        // markup was created.
        editorModel.getMarkup().set(RdEmptyMarkupModel())
      }
      else {
        LOG.debug("Setting editor markup for '${editor.textControlId?.toDebugString()}' to protocol")
        editorModel.getMarkup().set(protocolMarkup)
      }
    }
  }

  @Suppress("UNUSED_PARAMETER")
  class MyDocumentListener : FrontendDocumentHostListener {
    /**
     * Passes a null project session, so this markup is stored under RdMarkupKey(null), separate
     * from the per-project entries added by the editor listener.
     */
    override fun documentBound(lifetime: Lifetime, session: ClientAppSession, documentId: RdDocumentId, documentModel: RdDocumentModel, document: Document) {
      addProtocolDocumentMarkupModel(lifetime, null, session, documentId, documentModel, document)
    }
  }

  /**
   * Hook for document-level contributors; the default ignores the project, document and id
   * arguments and builds the same contributor as for editors.
   */
  protected open fun createDocumentContributor(lifetime: Lifetime,
                                        projectSession: ClientProjectSession?,
                                        session: ClientAppSession,
                                        document: Document,
                                        documentId: RdDocumentId,
                                        protocolMarkup: RdMarkupModel,
                                        ideaMarkup: MarkupModelEx,
                                        adapterFactory: FrontendMarkupAdapterFactory,
                                        handler: CompoundHighlighterModelsHandler): FrontendMarkupContributor {
    return createContributor(lifetime, session, protocolMarkup, ideaMarkup, adapterFactory, handler)
  }

  protected open fun createContributor(lifetime: Lifetime,
                                       session: ClientAppSession,
                                       protocolMarkup: RdMarkupModel,
                                       ideaMarkup: MarkupModelEx,
                                       adapterFactory: FrontendMarkupAdapterFactory,
                                       handler: CompoundHighlighterModelsHandler): FrontendMarkupContributor {

    // Assembles the contributor from an adapter between protocol and IntelliJ markup, a range
    // repairer on the markup's document, a suppressor driven by the protocol daemon model, and a
    // highlighter storage, all sharing the same lifetime and handler.
    val adapter = adapterFactory.create(protocolMarkup, ideaMarkup, handler)
    val document = ideaMarkup.document
    val repairer = HighlighterRangeRepairer(lifetime, session, document, handler)
    val suppressor = FrontendDaemonHost.createMarkupSuppressor(lifetime, protocolMarkup.daemon)
    val storage = RecyclingHighlighterStorage(handler, ideaMarkup, lifetime)
    return FrontendMarkupContributor(lifetime, adapter, repairer, storage, suppressor)
  }

  /**
   * Builds, registers and binds the protocol markup for one document and project, returning null
   * only when the adapter factory declines.
   */
  private fun createProtocolDocumentMarkupModel(lifetime: Lifetime,
                                                projectSession: ClientProjectSession?,
                                                session: ClientAppSession,
                                                document: Document,
                                                documentId: RdDocumentId): RdMarkupModel? {
    // Returning here happens before anything is created or registered, so the caller publishes an
    // empty model.
    val adapterFactory = createDocumentMarkupAdapterFactory(projectSession, session, document) ?: return null
    // With create set to true this obtains the document markup model, creating it if absent; a
    // null project selects the project-independent one.
    val ideaDocumentMarkup = DocumentMarkupModel.forDocument(document, projectSession?.project, true) as MarkupModelEx
    // Extensions are collected first because the protocol model is constructed from them; handlers
    // are created afterwards because each receives that protocol model.
    val documentMarkupExtensions: List<MarkupModelExtension> = collectExtensions { it.createExtensions(lifetime, document) }
    val protocolMarkup = RdMarkupModel(documentMarkupExtensions)
    val handlers: CompoundHighlighterModelsHandler = collectHandlers { it.createHandler(lifetime, projectSession?.project, session, protocolMarkup, document) }

    // Suppressors are created for the document and wrap the protocol model; the contributor binds
    // to this wrapper, not to the raw model.
    val protocolSuppressableMarkup = ProtocolSuppressableMarkupModel(protocolMarkup,
            HighlighterElementSuppressorFactory.createSuppressors(lifetime, session, document))
    val contributor = createDocumentContributor(lifetime, projectSession, session, document, documentId, protocolMarkup, ideaDocumentMarkup, adapterFactory, handlers)
    // Both entries go into per-project maps in the document's user data, which are what
    // getMarkupContributor(project, document) and getSuppressableMarkup(document) read.
    putMarkupContributor(lifetime, projectSession?.project, document, contributor)
    putSuppressableMarkup(lifetime, projectSession?.project, document, protocolSuppressableMarkup)
    contributor.bind(lifetime, protocolSuppressableMarkup)

    return protocolMarkup
  }

  /**
   * Editor counterpart of the document builder; it uses the editor's own markup model and
   * editor.project for handlers, skips the document hook, and stores its results in the editor's
   * user data.
   */
  private fun createProtocolEditorMarkupModel(lifetime: Lifetime,
                                              projectSession: ClientProjectSession?,
                                              session: ClientAppSession,
                                              editor: Editor): RdMarkupModel? {
    val adapterFactory = createEditorMarkupAdapterFactory(projectSession, session, editor) ?: return null
    // The cast throws if the editor's markup model is not a MarkupModelEx.
    val ideaEditorMarkup = editor.markupModel as MarkupModelEx
    val editorMarkupExtensions: List<MarkupModelExtension> = collectExtensions { it.createExtensions(lifetime, editor) }
    val protocolMarkup = RdMarkupModel(editorMarkupExtensions)
    val editorMarkupHandlers: CompoundHighlighterModelsHandler = collectHandlers { it.createHandler(lifetime, editor.project, session, protocolMarkup, editor) }

    val protocolSuppressableMarkup = ProtocolSuppressableMarkupModel(protocolMarkup, HighlighterElementSuppressorFactory.createSuppressors(lifetime, session, editor))
    val contributor = createContributor(lifetime, session, protocolMarkup, ideaEditorMarkup, adapterFactory, editorMarkupHandlers)
    putMarkupContributor(lifetime, editor, contributor)
    putSuppressableMarkup(lifetime, editor, protocolSuppressableMarkup)
    contributor.bind(lifetime, protocolSuppressableMarkup)

    return protocolMarkup
  }

  /**
   * The default always returns a new factory, so markup is always created; an override returning
   * null makes the host publish empty models.
   */
  protected open fun createDocumentMarkupAdapterFactory(projectSession: ClientProjectSession?,
                                                        session: ClientAppSession,
                                                        document: Document): FrontendMarkupAdapterFactory? {
    return FrontendMarkupAdapterFactory()
  }

  /**
   * By default editors reuse the document decision, so one override controls both paths.
   */
  protected open fun createEditorMarkupAdapterFactory(projectSession: ClientProjectSession?,
                                                      session: ClientAppSession,
                                                      editor: Editor): FrontendMarkupAdapterFactory? {
    val document = editor.document
    return createDocumentMarkupAdapterFactory(projectSession, session, document)
  }

  /**
   * Reads the editor's user data, so it is null before editor markup is created, after its
   * lifetime ends, or when the factory returned null.
   */
  open fun findCodeVisionMarkupContributor(editor: Editor): FrontendMarkupContributor? {
    return getMarkupContributor(editor)
  }

  /**
   * Each extension may return null, which is skipped, or throw, which is logged and skipped, so
   * one failing extension does not stop the others; the result may wrap an empty list.
   */
  private fun collectHandlers(func: (IProtocolHighlighterModelSupport) -> IProtocolHighlighterModelHandler?): CompoundHighlighterModelsHandler {
    val handlers = mutableListOf<IProtocolHighlighterModelHandler>()
    for (it in IProtocolHighlighterModelSupport.EP_NAME.extensionList) {
      try {
        val handler = func.invoke(it)
        if (handler != null) {
          handlers.add(handler)
        }
      }
      catch (ex: Exception) {
        LOG.error("Error during creation highlighter model handler", ex)
      }
    }
    return CompoundHighlighterModelsHandler(handlers)
  }

  /**
   * The HashSet drops extensions that are equal to one already collected, and the returned list
   * does not keep the extension-point order.
   */
  private fun collectExtensions(func: (IFrontendProtocolMarkupExtension) -> List<MarkupModelExtension>): List<MarkupModelExtension> {
    val result = HashSet<MarkupModelExtension>()
    for (ex in IFrontendProtocolMarkupExtension.EP_NAME.extensionList) {
      try {
        result.addAll(func.invoke(ex))
      } catch (ex2: Exception) {
        LOG.error("Error during creation of protocol markup model extensions", ex2)
      }
    }
    return result.toList()
  }

  companion object {
    fun getInstance(): FrontendMarkupHost = service<FrontendMarkupHost>()

    private val LOG = Logger.getInstance(FrontendMarkupHost::class.java)

    /**
     * Document entries are maps keyed by project, so one document can hold one contributor per
     * project plus one under the null key; editors hold a single value.
     */
    private val DOCUMENT_CONTRIBUTOR_KEY: Key<MutableMap<Project?, FrontendMarkupContributor>> = Key<MutableMap<Project?, FrontendMarkupContributor>>("MarkupContributor")
    private val EDITOR_CONTRIBUTOR_KEY: Key<FrontendMarkupContributor> = Key<FrontendMarkupContributor>("MarkupContributor")

    private val EDITOR_SUPPRESSABLE_MODEL_KEY: Key<ProtocolSuppressableMarkupModel> = Key<ProtocolSuppressableMarkupModel>("MarkupContributor.SuppressableModel")
    private val DOCUMENT_SUPPRESSABLE_MODEL_KEY: Key<MutableMap<Project?, ProtocolSuppressableMarkupModel>> = Key<MutableMap<Project?, ProtocolSuppressableMarkupModel>>("MarkupContributor.SuppressableModel")

    /**
     * Returns null when no map exists yet or when no entry exists for this project; a null project
     * finds the project-independent entry.
     */
    fun getMarkupContributor(project: Project?, document: Document): FrontendMarkupContributor? {
      return document.getUserData(DOCUMENT_CONTRIBUTOR_KEY)?.get(project)
    }

    private fun putMarkupContributor(lifetime: Lifetime, project: Project?, document: Document, contributor: FrontendMarkupContributor) {
      // The map is created on first use and shared by later registrations for other projects.
      val dataMap = document.getOrCreateUserDataUnsafe(DOCUMENT_CONTRIBUTOR_KEY) { mutableMapOf() }
      // The entry belongs to the lifetime, which removes it on termination.
      dataMap.addUnique(lifetime, project, contributor)
    }

    fun getMarkupContributor(editor: Editor): FrontendMarkupContributor? {
      return editor.getUserData(EDITOR_CONTRIBUTOR_KEY)
    }

    private fun putMarkupContributor(lifetime: Lifetime, editor: Editor, contributor: FrontendMarkupContributor) {
      // Stores the contributor now and removes it from the editor when the lifetime terminates.
      lifetime.bracketOrThrowEx(
              {
                editor.putUserData(EDITOR_CONTRIBUTOR_KEY, contributor)
              },
              {
                editor.removeUserData(EDITOR_CONTRIBUTOR_KEY)
              })
    }

    private fun putSuppressableMarkup(lifetime: Lifetime, project: Project?, document: Document, suppressable: ProtocolSuppressableMarkupModel) {
      val dataMap = document.getOrCreateUserDataUnsafe(DOCUMENT_SUPPRESSABLE_MODEL_KEY) { mutableMapOf() }
      dataMap.addUnique(lifetime, project, suppressable)
    }

    private fun putSuppressableMarkup(lifetime: Lifetime, editor: Editor, suppressable: ProtocolSuppressableMarkupModel) {
      // Same pattern as the editor contributor: put now, remove when the lifetime ends.
      lifetime.bracketOrThrowEx(
              {
                editor.putUserData(EDITOR_SUPPRESSABLE_MODEL_KEY, suppressable)
              },
              {
                editor.removeUserData(EDITOR_SUPPRESSABLE_MODEL_KEY)
              })
    }

    /**
     * Returns the per-project map, or null if no document markup was ever registered.
     */
    fun getSuppressableMarkup(document: Document): Map<Project?, ProtocolSuppressableMarkupModel>? {
      return document.getUserData(DOCUMENT_SUPPRESSABLE_MODEL_KEY)
    }

    fun getSuppressableMarkup(editor: Editor): ProtocolSuppressableMarkupModel? {
      return editor.getUserData(EDITOR_SUPPRESSABLE_MODEL_KEY)
    }

    /**
     * Example: opening a document in an editor of project P adds RdMarkupKey(id of P); a second
     * editor of it in P returns at the contains check, while documentBound separately adds
     * RdMarkupKey(null).
     */
    private fun addProtocolDocumentMarkupModel(documentLifetime: Lifetime,
                                               projectSession: ClientProjectSession?,
                                               session: ClientAppSession,
                                               documentId: RdDocumentId,
                                               documentModel: RdDocumentModel,
                                               document: Document) {
      val key = RdMarkupKey(projectSession?.project?.getRdProjectId())
      // Skips creation when a markup for this key is already published, so each document and
      // project pair gets one protocol model.
      if (documentModel.getMarkups().contains(key)) return

      // Goes through getInstance so overridden hooks of the registered service are used from this
      // static helper.
      val protocolDocumentMarkupModel = getInstance().createProtocolDocumentMarkupModel(documentLifetime, projectSession, session, document, documentId)
      if (protocolDocumentMarkupModel == null) {
        // The empty model takes the same key and lifetime, so the check above also stops later
        // attempts.
        documentModel.getMarkups().addUnique(documentLifetime, key, RdEmptyMarkupModel())
      }
      else {
        LOG.debug("Setting document markup for '${documentId.toDebugString()}' to protocol")
        documentModel.getMarkups().addUnique(documentLifetime, key, protocolDocumentMarkupModel)
      }
    }
  }
}

/**
 * Looks up the document contributor for the editor's project (the null entry when editor.project
 * is null) and throws if none is registered.
 */
val Editor.backendDaemon: RdDaemonModel get() = FrontendMarkupHost.getMarkupContributor(this.project, this.document)!!.markupAdapter.daemonModel

/**
 * False while the progress state has no value yet.
 */
val RdDaemonModel.isWorkingLocal
  get() = this.highlightingProgressState.valueOrNull?.isWorkingLocal ?: false

val RdDaemonModel.isWorkingGlobal
  get() = this.highlightingProgressState.valueOrNull?.isWorkingGlobal ?: false

/**
 * True only for LOCAL_STAGES; GLOBAL_STAGES is covered by the next property.
 */
val BackendHighlightingProgressStateEnum.isWorkingLocal
  get() = this == BackendHighlightingProgressStateEnum.LOCAL_STAGES

val BackendHighlightingProgressStateEnum.isWorkingGlobal
  get() = this == BackendHighlightingProgressStateEnum.GLOBAL_STAGES
