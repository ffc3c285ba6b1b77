/*
 * Re-creates every editor tab of a project's editor windows, which the log messages tie to the
 * switch to smart mode. For each window it snapshots the tab entries and resolves each file
 * through the thin-client file manager. It then preloads new composites for those files and pairs
 * the old and new documents. Next it copies unsaved text into the new documents, moves pinning and
 * editor state across, and replaces the old tabs with the new ones. Windows are migrated
 * concurrently on the UI dispatcher and share one set of old documents that are made read-only for
 * the duration, then made writable again. If a window's tabs change while its new composites are
 * being prepared, the new composites are closed, their delayed jobs are cancelled and that window
 * is migrated again.
 */
package com.jetbrains.thinclient.fileEditors

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.icons.AllIcons
import com.intellij.internal.statistic.SmartModeTransitionPhase
import com.intellij.internal.statistic.SmartModeTransitionPhaseListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.UiWithModelAccess
import com.intellij.openapi.application.backgroundWriteAction
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorStateLevel
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.TabToOpenOnStartup
import com.intellij.openapi.fileEditor.impl.setupFileTab
import com.intellij.openapi.fileEditor.impl.waitForFullyCompleted
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.eel.provider.asEelPath
import com.intellij.platform.fileEditor.FileEntry
import com.intellij.platform.fileEditor.createFileEntriesForWindow
import com.intellij.platform.util.coroutines.childScope
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.DeferredIconImpl
import com.intellij.ui.tabs.impl.JBTabsImpl
import com.intellij.util.IconUtil
import com.intellij.util.ui.EmptyIcon
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.thinclient.editors.FrontendFileEditorHost
import com.jetbrains.thinclient.fs.ThinClientVirtualFile
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager
import java.nio.file.Paths
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

/**
 * Project-level service; the injected coroutineScope is the scope in which files are resolved and
 * tab models are preloaded, separate from the scopes that own the new composites.
 */
@ApiStatus.Internal
@Service(Service.Level.PROJECT)
class LightModeEditorMigrationService(private val project: Project, private val coroutineScope: CoroutineScope) {
  /**
   * Volatile so other threads see the flag; it is true only while migrateProject runs and is reset
   * in the finally block even on failure or cancellation.
   */
  @Volatile
  var isMigrationInProgress: Boolean = false
    private set

  /**
   * phaseStarted is always published, but phaseFinished is published only when tab migration
   * completes without throwing.
   */
  suspend fun migrateProject() {
    LOG.info("Migrating the project for the smart mode")
    isMigrationInProgress = true

    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(SmartModeTransitionPhaseListener.TOPIC)
    publisher.phaseStarted(SmartModeTransitionPhase.EDITORS_REOPENED)
    try {
      migrateFileEditorTabs()

      publisher.phaseFinished(SmartModeTransitionPhase.EDITORS_REOPENED)
    }
    finally {
      isMigrationInProgress = false
      LOG.info("Migration finished")
    }
  }

  private suspend fun migrateFileEditorTabs() {
    // coroutineScope waits for every window job; if one fails the others are cancelled, and the
    // finally block still restores writability.
    withContext(Dispatchers.UiWithModelAccess) {
      // Collects old documents that migrateUnsavedDocumentChanges made read-only, shared by all
      // windows so they can be released together once every window is done.
      val tempReadOnlyDocuments = ConcurrentCollectionFactory.createConcurrentSet<Document>()

      try {
        coroutineScope {
          // migrate every editor window concurrently
          for (window in fileEditorManager.windows) {
            launch {
              migrateEditorWindow(window, tempReadOnlyDocuments)
            }
          }
        }
      }
      finally {
        LOG.trace { "Restoring writability for the documents: $tempReadOnlyDocuments" }

        tempReadOnlyDocuments.forEach { document ->
          document.setReadOnly(false)
        }
      }
    }
  }

  /**
   * Steps run in a fixed order: snapshot entries, preload new tabs, pair documents, commit, copy
   * unsaved text, commit again, transfer state, and only then swap tabs.
   */
  private suspend fun migrateEditorWindow(window: EditorWindow, tempReadOnlyDocuments: MutableSet<Document>) {
    LOG.trace { "Reopening editors for $window" }

    val windowState = createFileEntriesForWindow(window)

    LOG.trace { "Got window states: $windowState for $window" }

    val composites = window.allComposites
    // zip pairs composites and entries by index, so the lists must match one to one; on a mismatch
    // the error is logged and the window keeps its old tabs.
    if (composites.size != windowState.size) {
      LOG.error("Number of saved entries about composites should be equal to number of composites in window: composites.size=${composites.size}, entries.size=${windowState.size}")
      return
    }

    val composites2entries = composites.zip(windowState)
    // Jobs created by setupFileTab are collected here unstarted; they are started only after the
    // new tabs are installed and are cancelled if the window has to be retried.
    val delayedTasks = ConcurrentLinkedDeque<Job>()

    // Each ReopenFileEntry keeps the old composite next to its saved entry so the new tab can
    // later be matched back to it.
    val preloadedTabs = prepareReopenMappingForWindow(window, composites2entries.map { (composite, entry) -> ReopenFileEntry(entry, composite) }, delayedTasks)
    LOG.trace { "Prepared reopen mapping: $preloadedTabs for $window" }

    val documentMapping = withContext(Dispatchers.IO) {
      synchronizeEditorsContent(preloadedTabs)
    }

    LOG.trace { "Synchronized editors content: $documentMapping for $window" }

    // New documents are committed to PSI before their text may be replaced, and the documents of
    // the new composites' files are committed again afterwards.
    documentMapping.forEach { mapping -> psiCommitDocument(mapping.newDocument) }

    migrateUnsavedDocumentChanges(documentMapping, tempReadOnlyDocuments)

    preloadedTabs.forEach { tabMapping -> psiCommitDocument(tabMapping.newComposite.file) }

    finalizeComposites(preloadedTabs)

    // Tabs are swapped only if no composite was opened in the window since the snapshot; otherwise
    // the prepared work is thrown away below.
    if (setNewOpenedTabs(window, preloadedTabs, composites)) {
      LOG.trace { "Reopened all editors for $window" }

      delayedTasks.forEach(Job::start)
    }
    else {
      LOG.trace { "Opened composites no longer match, retry migration for $window" }
      val feManager = fileEditorManager
      for (tabMapping in preloadedTabs) {
        if (!tabMapping.newComposite.isDisposed) {
          feManager.closeUnusedPhantomComposite(tabMapping.newComposite)
        }
      }
      delayedTasks.forEach { it.cancel() }

      // The retry takes a fresh snapshot of the window's current composites, so tabs opened
      // meanwhile are included.
      migrateEditorWindow(window, tempReadOnlyDocuments)
    }
  }

  private fun setNewOpenedTabs(window: EditorWindow, preloadedTabs: List<NewTabMapping>, composites: List<EditorComposite>): Boolean {
    // Checks a subset, not equality: tabs closed since the snapshot are fine, but any newly opened
    // composite returns false.
    if (window.allComposites.any { it !in composites }) return false

    LOG.trace { "Opening new editors for $window" }

    window.allComposites.forEach { composite ->
      window.closeFile(composite.file, composite, false)
    }

    try {
      // New composites disposed in finalizeComposites (closed old tabs and duplicates) are not
      // opened.
      val tabsToOpen = preloadedTabs.filterNot { it.newComposite.isDisposed }.map { it.tabToOpen }
      fileEditorManager.openTabsOnStartup(window, true, {}, tabsToOpen)

      // refresh icons and labels
      tabsToOpen.forEach { tabToOpen -> fileEditorManager.updateFilePresentation(tabToOpen.composite.file) }
    }
    finally {
      // Runs in finally so the tab component's listeners are refreshed even if opening the new
      // tabs throws.
      val tabs = window.tabbedPane.tabs
      if (tabs is JBTabsImpl) {
        tabs.updateListeners()
      }
    }
    LOG.trace { "Opening new editors - finished for $window" }

    return true
  }

  /**
   * Created on first use as an empty icon with the text file type icon's size and passed to
   * setupFileTab as the default icon until the real one is computed.
   */
  private val placeholderIcon by lazy { EmptyIcon.create(AllIcons.FileTypes.Text) }

  /**
   * Looked up on every access rather than cached; the cast requires the platform implementation of
   * FileEditorManager.
   */
  private val fileEditorManager: FileEditorManagerImpl
    get() = FileEditorManager.getInstance(project) as FileEditorManagerImpl

  /**
   * Copies pinning and per-editor state from each old composite to its new one, then closes
   * duplicates. If no current tab has a new composite that is not disposed, only the general
   * duplicate pass runs.
   */
  private suspend fun finalizeComposites(newTabs: List<NewTabMapping>) {
    newTabs.forEach { tabMapping ->
      val (oldComposite, newComposite) = tabMapping.oldComposite to tabMapping.newComposite
      if (oldComposite.isDisposed) {
        // the old tab is already closed, so its new composite is not needed
        LOG.trace { "Disposing closed composite for file: ${newComposite.file.name}" }

        fileEditorManager.closeUnusedPhantomComposite(newComposite)

        return@forEach
      }

      newComposite.setPinned(oldComposite.isPinned)

      try {
        // Editor state is read from the old editors and applied to the new ones inside one
        // write-intent read action.
        writeIntentReadAction {
          // States are keyed by editor type id, so a new editor only receives the state of an old
          // editor from the same provider type; with repeated ids, associate keeps the last one.
          val fileEditorsState = oldComposite.allEditorsWithProviders.associate { (editor, editorProvider) ->
            editorProvider.editorTypeId to editor.getState(FileEditorStateLevel.FULL)
          }

          newComposite.allEditorsWithProviders.forEach { (fileEditor, fileEditorProvider) ->
            val state = fileEditorsState[fileEditorProvider.editorTypeId]
            if (state == null) {
              LOG.warn("Failed to find state for ${fileEditorProvider.editorTypeId} in ${oldComposite.file}")
            }
            else {
              fileEditor.setState(state, true)
            }
          }
        }
      }
      catch (e: Exception) {
        LOG.warn("Failed to migrate editor state for ${oldComposite.file}", e)
      }
    }

    // close other composites that show the same file as the selected tab
    val tabToSelect = newTabs.firstOrNull { it.isCurrentTab && !it.newComposite.isDisposed }
    // Example: tabs for files A (current), B and A again; the third tab's composite is closed here
    // because it shows the same file as the selected tab.
    newTabs.forEach { tabMapping ->
      if (tabToSelect != null && tabMapping != tabToSelect && tabMapping.newComposite.file == tabToSelect.newComposite.file) {
        LOG.trace { "Disposing duplicated composite for selected file: ${tabMapping.newComposite.file.name}" }

        fileEditorManager.closeUnusedPhantomComposite(tabMapping.newComposite)
      }
    }

    // remove duplicates
    val openedFiles = mutableSetOf<VirtualFile>()
    // Keeps the first open composite for each file in tab order and closes the later ones.
    newTabs.forEach { tabMapping ->
      if (!tabMapping.newComposite.isDisposed && !openedFiles.add(tabMapping.newComposite.file)) {
        LOG.trace { "Disposing duplicated composite for file: ${tabMapping.newComposite.file.name}" }

        fileEditorManager.closeUnusedPhantomComposite(tabMapping.newComposite)
      }
    }
  }

  /**
   * Only mappings whose old and new files differ are migrated, and all changes happen in a single
   * write action on the UI thread.
   */
  private suspend fun migrateUnsavedDocumentChanges(mapping: List<DocumentMappings>, tempReadOnlyDocuments: MutableSet<Document>) {
    edtWriteAction {
      val fileDocumentManager = FileDocumentManager.getInstance() as FileDocumentManagerImpl
      mapping.forEach {
        if (it.needMigration) {
          // Example: if the old document holds unsaved edits the new one lacks, the new document
          // receives the old text so those edits survive the reopening.
          if (it.newDocument.immutableCharSequence != it.oldDocument.immutableCharSequence) {
            LOG.warn("Updating document content for ${it.newDocument} on EditorComposite reopening")

            it.newDocument.setText(it.oldDocument.immutableCharSequence)
          }

          // Reloading the old document from disk discards its in-memory edits, which now live in
          // the new document; leftover unsaved changes are reported as an error.
          fileDocumentManager.reloadFromDisk(it.oldDocument, project)
          if (fileDocumentManager.isDocumentUnsaved(it.oldDocument)) {
            LOG.error("Document ${it.oldDocument} has unsaved changes after reopening")
          }
          // Only documents that were writable are recorded, so documents that were already
          // read-only are never made writable by the final restore.
          if (it.oldDocument.isWritable) {
            // write protect the old document until the migration is over
            LOG.trace { "Marking document as read only: ${it.oldDocument}" }
            tempReadOnlyDocuments.add(it.oldDocument)
            it.oldDocument.setReadOnly(true)
          }
        }
      }
    }
  }

  /**
   * Entries are resolved concurrently; an entry is dropped when its file can't be found or its
   * editor model can't be preloaded. unzip keeps entries and tab setups in the same order.
   */
  private suspend fun prepareReopenMappingForWindow(window: EditorWindow, entries: List<ReopenFileEntry>, delayedTasks: MutableCollection<Job>): List<NewTabMapping> {
    val (foundFileEntries, fileToOpen) = entries.map { entry ->
      coroutineScope.async {
        val file = requestVirtualFileFor(entry.fileEntry) ?: return@async null
        // The new composite's scope is a child of the window owner's scope, named after the file
        // URL.
        val compositeCoroutineScope = window.owner.coroutineScope.childScope("ReopenedEditorComposite(url=${entry.fileEntry.url})")

        val host = FrontendFileEditorHost.getInstance(project.frontendProjectSession)
        val hint = host.preloadEditorCompositeModel(file, compositeCoroutineScope)
                   ?: return@async null

        entry to setupFileTab(
          coroutineScope = compositeCoroutineScope,
          fileEditorManager = fileEditorManager,
          file = CompletableDeferred(file),
          entry = entry.fileEntry,
          delayedTasks = delayedTasks,
          file2Icon = file,
          defaultFileIcon = placeholderIcon,
          openOptionsHint = hint
        )
      }
    }
      .awaitAll()
      .filterNotNull()
      .unzip()

    // The result may hold null per file; zipping it with foundFileEntries relies on the two lists
    // keeping the same order.
    val tabsToOpen = fileEditorManager.prepareFilesOnStartupForOpen(fileToOpen, window, false)
    tabsToOpen.filterNotNull().forEach { tabToOpen ->
      val composite = tabToOpen.composite
      // Waits until the composite is available and fully completed before its icon is computed.
      composite.waitForAvailable()
      composite.waitForFullyCompleted()
      // preload the tab icon
      preloadIcon(tabToOpen)
    }

    // Files for which no tab could be prepared get no mapping and are left out of the reopened
    // window.
    return foundFileEntries.zip(tabsToOpen).mapNotNull { (entry, tabToOpen) -> tabToOpen?.let { NewTabMapping(entry.oldComposite, it) } }
  }

  /**
   * Waits for a deferred icon to finish evaluating so the tab is given its final icon rather than
   * the placeholder.
   */
  private suspend fun preloadIcon(tabToOpen: TabToOpenOnStartup) {
    val icon = IconUtil.computeFileIcon(tabToOpen.composite.file, Iconable.ICON_FLAG_READ_STATUS, project)
    (icon as? DeferredIconImpl<*>)?.awaitEvaluation()
    tabToOpen.tab.setIcon(icon)
  }

  private suspend fun requestVirtualFileFor(path: String): ThinClientVirtualFile? {
    // The path is converted to its eel form before the lookup; the file is requested without
    // content, and its VFS content is force-synced afterwards.
    val path = Paths.get(path).asEelPath().toString()
    val file = ThinClientVirtualFileManager.getInstance().findFileAsync(path, requestContent = false)
    if (file == null) {
      LOG.warn("Failed to find a file for $path")
      return null
    }

    file.forceSyncVfsContent()

    return file
  }

  private suspend fun requestVirtualFileFor(fileEntry: FileEntry): ThinClientVirtualFile? {
    // The URL's protocol prefix is removed to get a plain path for the lookup.
    val path = VirtualFileManager.extractPath(fileEntry.url)
    return requestVirtualFileFor(path)
  }

  private suspend fun psiCommitDocument(document: Document) {
    // Commits the document's changes to PSI inside a background write action.
    backgroundWriteAction {
      PsiDocumentManager.getInstance(project).commitDocument(document)
    }
  }

  private suspend fun psiCommitDocument(file: VirtualFile) {
    backgroundWriteAction {
      // A file without a document is skipped without committing.
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return@backgroundWriteAction
      PsiDocumentManager.getInstance(project).commitDocument(document)
    }
  }


  /**
   * Pairs the documents of the old composites with the documents of the new ones
   */
  private suspend fun synchronizeEditorsContent(tabMapping: List<NewTabMapping>): List<DocumentMappings> {
    // The document manager is fetched through the suspending service lookup and cast to the
    // platform implementation.
    val fileDocumentManager = (ApplicationManager.getApplication() as ComponentManagerEx)
      .getServiceAsync(FileDocumentManager::class.java) as FileDocumentManagerImpl

    // Each pair is read in its own read action; pairs where either document is missing are
    // dropped, and the third argument is true only when old and new files differ.
    return tabMapping.mapNotNull { tabMapping ->
      readAction {
        val oldFile = tabMapping.oldComposite.file
        val newFile = tabMapping.newComposite.file

        val old = fileDocumentManager.getDocument(oldFile, project) ?: return@readAction null
        val new = fileDocumentManager.getDocument(newFile, project) ?: return@readAction null
        DocumentMappings(old, new, oldFile != newFile)
      }
    }
  }

  companion object {
    /**
     * One logger is shared by all instances of the service.
     */
    private val LOG = Logger.getInstance(LightModeEditorMigrationService::class.java)
  }
}
