// Stand-in for the host platform's file editor manager implementation: one frame of editor windows.
// Opening a file asks the descriptor's composite providers (extension point
// "com.intellij.editorCompositeProvider") for its composite, shows it in the window and selects it;
// the project's FileEditorManagerListeners hear of each opening, selection and closing. A file no
// provider opens gets the host's text editor. Saved tabs (a window's entries) are set up, made ready
// and then shown together, as on start-up; tab titles come from the title providers.
package com.intellij.openapi.fileEditor.impl

import com.intellij.codeInsight.daemon.impl.EditorTrackerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.tabs.impl.JBTabsImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.platform.fileEditor.FileEntry
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.tabs.TabInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import javax.swing.Icon
import javax.swing.JPanel

open class FileEditorManagerImpl(final override val project: Project, coroutineScope: CoroutineScope) : FileEditorManagerEx(), Disposable {
  enum class OpenMode { NEW_WINDOW, RIGHT_SPLIT, DEFAULT }

  private val splitters = EditorsSplitters(coroutineScope, this)
  private val publisher get() = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

  init {
    Disposer.register(project, this)
  }

  val allSplitters: Set<EditorsSplitters> get() = setOf(splitters)
  override val windows: Array<EditorWindow> get() = splitters.windows().toTypedArray()
  private val currentWindow: EditorWindow get() = splitters.currentWindow

  /** The file whose composite is being created: it counts as the current file meanwhile. */
  private var openingFile: VirtualFile? = null

  override val currentFile: VirtualFile? get() = openingFile ?: currentWindow.selectedComposite?.file
  override val selectedEditor: FileEditor? get() = currentWindow.selectedComposite?.selectedEditor
  override val selectedEditors: Array<FileEditor>
    get() = windows.mapNotNull { it.selectedComposite?.selectedEditor }.toTypedArray()
  override val allEditors: Array<FileEditor> get() = windows.flatMap { it.composites() }.flatMap { it.allEditors }.toTypedArray()
  override val openFiles: Array<VirtualFile> get() = windows.flatMap { it.composites() }.map { it.file }.distinct().toTypedArray()

  override fun getEditors(file: VirtualFile): Array<FileEditor> = getAllComposites(file).flatMap { it.allEditors }.toTypedArray()

  fun getAllComposites(file: VirtualFile): List<EditorComposite> = windows.mapNotNull { it.getComposite(file) }

  /** A model flow of the given editors, known at once. */
  fun createPrecomputedCompositeModelByProvidedList(editorsWithProviders: List<FileEditorWithProvider>): Flow<EditorCompositeModel> =
    PrecomputedCompositeModel(EditorCompositeModel(editorsWithProviders))

  /** The frame is set up when the manager is created. */
  suspend fun waitInitialization() {}

  override fun openFile(file: VirtualFile, window: EditorWindow?, options: FileEditorOpenOptions): FileEditorComposite {
    // Only selectAsCurrent, requestFocus, isPinned and the hints count here. index, reuseOpen,
    // openMode and the other flags are ignored, where the platform would place the tab at index or
    // open a new window or split.
    val target = window ?: currentWindow
    val composite = target.getComposite(file) ?: createComposite(file, target, options)?.also { composite ->
      target.add(composite)
      updateFileColor(file)
      publisher.fileOpened(this, file)
    } ?: return noEditors
    if (options.isPinned) composite.component.putClientProperty(JBTabsImpl.PINNED.toString(), true)
    if (options.selectAsCurrent || target.selectedComposite == null) select(target, composite)
    if (options.requestFocus) composite.selectedEditor?.getPreferredFocusedComponent()?.let { com.intellij.openapi.wm.IdeFocusManager.getGlobalInstance().requestFocus(it, true) }
    return composite
  }

  private fun createComposite(file: VirtualFile, window: EditorWindow, options: FileEditorOpenOptions, entry: FileEntry? = null): EditorComposite? {
    val hint = options.openCompositeHint ?: options.preloadedEditorCompositeHint
    val provider = compositeProviders.extensionList.firstOrNull { it.canOpenFile(file) } ?: return createTextComposite(file, window)
    val outer = openingFile
    openingFile = file
    try {
      return provider.createComposite(project, file, window, entry, hint)
    }
    finally {
      openingFile = outer
    }
  }

  /** A file that no composite provider opens (a file of this machine's disk, say) gets the host's own text editor. */
  private fun createTextComposite(file: VirtualFile, window: EditorWindow): EditorComposite? {
    // Only the host's text editor provider is asked here; the platform asks every registered
    // FileEditorProvider that accepts the file.
    val provider = TextEditorProvider.getInstance().takeIf { it.accept(project, file) } ?: return null
    val model = EditorCompositeModel(listOf(FileEditorWithProvider(provider.createEditor(project, file), provider)))
    return EditorWithProviderComposite(file, PrecomputedCompositeModel(model), project, window.owner.coroutineScope.childScope("EditorComposite(${file.name})"))
      .also { it.initDeferred.complete(Unit) }
  }

  private fun select(window: EditorWindow, composite: EditorComposite) {
    val old = window.selectedComposite
    splitters.currentWindow = window
    if (old == composite) return
    window.selectedComposite = composite
    publisher.selectionChanged(FileEditorManagerEvent(this, old?.file, old?.selectedEditor, composite.file, composite.selectedEditor))
    project.messageBus.syncPublisher(EditorTrackerListener.TOPIC).activeEditorsChanged(selectedEditors.mapNotNull { (it as? TextEditor)?.editor })
  }

  override fun closeFile(file: VirtualFile, window: EditorWindow) = window.getComposite(file)?.let { closeComposite(window, it) } ?: Unit

  internal fun closeComposite(window: EditorWindow, composite: EditorComposite) {
    val file = composite.file
    val wasSelected = window.selectedComposite == composite
    window.remove(composite)
    if (wasSelected) {
      val next = window.selectedComposite
      publisher.selectionChanged(FileEditorManagerEvent(this, file, composite.selectedEditor, next?.file, next?.selectedEditor))
    }
    Disposer.dispose(composite)
    publisher.fileClosed(this, file)
  }

  /** Closes the file in the current window, or in every window when [closeAllCopies]. */
  fun closeFile(file: VirtualFile, moveFocus: Boolean, closeAllCopies: Boolean) {
    // moveFocus is ignored and no focus moves, while the platform hands focus to the next editor.
    val targets = if (closeAllCopies) windows.toList() else listOf(currentWindow)
    targets.forEach { closeFile(file, it) }
  }

  override fun closeFile(file: VirtualFile) = closeFile(file, true, false)

  fun closeAllFiles() {
    for (window in windows) window.composites().forEach { closeFile(it.file, window) }
  }

  /** Headless, editors have no UI unless an implementation asks for it. */
  open fun forceUseUiInHeadlessMode(): Boolean = false

  override fun dispose() {}

  override fun updateFileColor(file: VirtualFile) {
    for (composite in getAllComposites(file)) {
      composite.tabColor = tabColorProviders.extensionList.firstNotNullOfOrNull { it.getEditorTabColor(project, file) }
      composite.tabForegroundColor = tabColorProviders.extensionList.firstNotNullOfOrNull { it.getEditorTabForegroundColor(project, file) }
    }
  }

  /** Releases a composite made for a tab that no window shows. */
  fun closeUnusedPhantomComposite(composite: EditorComposite) {
    if (windows.none { composite in it.allComposites }) Disposer.dispose(composite)
  }

  /** Gives the file's tabs their titles again: the first a title provider gives, else the file's name. */
  fun updateFilePresentation(file: VirtualFile) {
    val title = tabTitleProviders.extensionList.firstNotNullOfOrNull { it.getEditorTabTitle(project, file) } ?: file.presentableName
    for (window in windows) window.getComposite(file)?.let(window::tabOf)?.text = title
  }

  /**
   * Makes the composites of the saved tabs, in the tabs' order, each ready in its tab but in no window
   * yet; null for a file that no provider opens. The headless host asks no focus ([requestFocus]).
   */
  suspend fun prepareFilesOnStartupForOpen(files: List<FileToOpenOnStartup>, window: EditorWindow, requestFocus: Boolean): List<TabToOpenOnStartup?> =
    files.map { toOpen ->
      val file = toOpen.file.await()
      val options = FileEditorOpenOptions(preloadedEditorCompositeHint = toOpen.openOptionsHint)
      createComposite(file, window, options, toOpen.entry)?.let { composite ->
        toOpen.tab.component = composite.component
        composite.shownDeferred.complete(Unit)
        TabToOpenOnStartup(composite, toOpen.entry.currentInTab, toOpen.tab)
      }
    }

  /** Shows the prepared tabs in the window, selecting the current one when [selectCurrentTab]; then runs [afterOpened]. */
  fun openTabsOnStartup(window: EditorWindow, selectCurrentTab: Boolean, afterOpened: suspend () -> Unit, tabs: List<TabToOpenOnStartup>) {
    for (tab in tabs) {
      window.add(tab.composite, tab.tab)
      updateFileColor(tab.composite.file)
      publisher.fileOpened(this, tab.composite.file)
    }
    val toSelect = tabs.firstOrNull { selectCurrentTab && it.isCurrentTab } ?: tabs.firstOrNull().takeIf { window.selectedComposite == null }
    toSelect?.let { select(window, it.composite) }
    splitters.coroutineScope.launch { afterOpened() }
  }

  /** Shows the new file in each window that shows the old one, in its place. */
  internal fun reopen(oldFile: VirtualFile, newFile: VirtualFile, requestFocus: Boolean) {
    for (window in windows.filter { it.getComposite(oldFile) != null }) {
      val wasSelected = window.selectedComposite?.file == oldFile
      closeFile(oldFile, window)
      openFile(newFile, window, FileEditorOpenOptions(selectAsCurrent = wasSelected, requestFocus = requestFocus))
    }
  }

  companion object {
    private val compositeProviders = ExtensionPointName<EditorCompositeProvider>("com.intellij.editorCompositeProvider")
    private val tabColorProviders = ExtensionPointName<EditorTabColorProvider>("com.intellij.editorTabColorProvider")
    private val tabTitleProviders = ExtensionPointName<EditorTabTitleProvider>("com.intellij.editorTabTitleProvider")

    private val noEditors = object : FileEditorComposite {
      override val allEditors: List<FileEditor> = emptyList()
    }
  }
}

/** Shows [newFile] in place of [oldFile] wherever the project's editors show the old one. */
fun reopenVirtualFileEditor(project: Project, oldFile: VirtualFile, newFile: VirtualFile, requestFocus: Boolean) =
  (FileEditorManagerEx.getInstanceEx(project) as FileEditorManagerImpl).reopen(oldFile, newFile, requestFocus)

/** A saved tab on its way to a window: its file, its entry, its tab and the hint its composite is made with. */
class FileToOpenOnStartup internal constructor(
  val file: Deferred<VirtualFile>,
  val entry: FileEntry,
  val tab: TabInfo,
  val openOptionsHint: FileEditorOpenOptionsHint?,
)

/** A tab ready to be shown in its window: its composite, and whether it was the window's current tab. */
class TabToOpenOnStartup(val composite: EditorComposite, val isCurrentTab: Boolean, val tab: TabInfo)

/**
 * Sets up the tab of a saved entry: its icon is [defaultFileIcon] until one is computed; once the tab
 * is in its window, a delayed task (started by the caller) gives the tab the colours of [file2Icon]'s tabs.
 */
fun setupFileTab(
  coroutineScope: CoroutineScope,
  fileEditorManager: FileEditorManagerImpl,
  file: Deferred<VirtualFile>,
  entry: FileEntry,
  delayedTasks: MutableCollection<Job>,
  file2Icon: VirtualFile,
  defaultFileIcon: Icon,
  openOptionsHint: FileEditorOpenOptionsHint?,
): FileToOpenOnStartup {
  val tab = TabInfo(JPanel()).setIcon(defaultFileIcon).apply { text = file2Icon.presentableName }
  delayedTasks.add(coroutineScope.launch(Dispatchers.EDT, start = CoroutineStart.LAZY) { fileEditorManager.updateFileColor(file.await()) })
  return FileToOpenOnStartup(file, entry, tab, openOptionsHint)
}
