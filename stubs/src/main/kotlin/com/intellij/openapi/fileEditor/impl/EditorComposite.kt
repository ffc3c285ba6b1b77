// Stand-in for the host platform's editor tabs: a composite holds the editors of one file in one
// window (its editors come from a model flow), a window holds composites and selects one, and the
// splitters hold the windows. Headless: components are plain Swing panels.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.fileEditor.FileEntry
import com.intellij.ui.tabs.JBTabs
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.tabs.impl.JBTabsImpl
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

/** The editors of a composite, with their providers. */
data class EditorCompositeModel(val fileEditorAndProviderList: List<FileEditorWithProvider>)

/** A model flow whose one value is known at once, so a composite takes its editors when created. */
internal class PrecomputedCompositeModel(val model: EditorCompositeModel) : Flow<EditorCompositeModel> {
  override suspend fun collect(collector: FlowCollector<EditorCompositeModel>) = collector.emit(model)
}

/** Extra data that a caller of openFile gives to the composite providers. */
interface FileEditorOpenOptionsHint

data class FileEditorOpenOptions(
  val selectAsCurrent: Boolean = true,
  val reuseOpen: Boolean = false,
  val requestFocus: Boolean = false,
  val isPinned: Boolean = false,
  val index: Int = -1,
  val isSingletonEditorInWindow: Boolean = false,
  val openMode: FileEditorManagerImpl.OpenMode? = null,
  val isAfterRestart: Boolean = false,
  val forceFocus: Boolean = false,
  val openCompositeHint: FileEditorOpenOptionsHint? = null,
  val preloadedEditorCompositeHint: FileEditorOpenOptionsHint? = null,
)

/** Extension point "com.intellij.editorCompositeProvider": creates the composites of the files it can open. */
interface EditorCompositeProvider {
  fun canOpenFile(file: VirtualFile): Boolean
  fun createComposite(project: Project, file: VirtualFile, window: EditorWindow, fileEntry: FileEntry?, hint: FileEditorOpenOptionsHint?): EditorComposite?
}

open class EditorComposite(val file: VirtualFile, val project: Project, val coroutineScope: CoroutineScope) : FileEditorComposite, Disposable {
  private val editors = CopyOnWriteArrayList<FileEditorWithProvider>()
  private val displayNames = HashMap<FileEditor, String>()
  private val topComponents = HashMap<FileEditor, MutableList<JComponent>>()
  private val bottomComponents = HashMap<FileEditor, MutableList<JComponent>>()

  /** Completed once the composite is shown in a window. */
  val shownDeferred = CompletableDeferred<Unit>()

  /** Completed once the composite is set up by its creator. */
  val initDeferred = CompletableDeferred<Unit>()

  /** Completed once the composite has its editors (from its model). */
  internal val editorsDeferred = CompletableDeferred<Unit>()

  val component: JComponent = JPanel()

  /** The colours of the composite's tab, as the tab colour providers last gave them. */
  var tabColor: java.awt.Color? = null
    internal set
  var tabForegroundColor: com.intellij.openapi.editor.colors.ColorKey? = null
    internal set

  /** Suspends until the composite is set up and shown. */
  suspend fun waitForAvailable() {
    initDeferred.await()
    shownDeferred.await()
  }

  override val allEditors: List<FileEditor> get() = editors.map { it.fileEditor }
  val allEditorsWithProviders: List<FileEditorWithProvider> get() = editors.toList()
  val allProviders: List<FileEditorProvider> get() = editors.map { it.provider }
  /**
   * Always the first editor; the platform's composite keeps track of which of its editors is
   * selected.
   */
  val selectedEditor: FileEditor? get() = editors.firstOrNull()?.fileEditor
  val isDisposed: Boolean get() = Disposer.isDisposed(this)

  fun addEditor(editor: FileEditor, provider: FileEditorProvider) {
    editors.add(FileEditorWithProvider(editor, provider))
    Disposer.register(this, editor)
  }

  internal fun setEditors(model: EditorCompositeModel) {
    model.fileEditorAndProviderList.forEach { addEditor(it.fileEditor, it.provider) }
    editorsDeferred.complete(Unit)
  }

  /** Whether the tab is pinned: a property of the composite's component, which listeners of the component hear change. */
  val isPinned: Boolean get() = component.getClientProperty(JBTabsImpl.PINNED.toString()) == true

  fun setPinned(pinned: Boolean) = component.putClientProperty(JBTabsImpl.PINNED.toString(), pinned)

  fun setDisplayName(editor: FileEditor, name: String) {
    displayNames[editor] = name
  }

  fun getDisplayName(editor: FileEditor): String = displayNames[editor] ?: editor.getName()

  fun addTopComponent(editor: FileEditor, component: JComponent) {
    topComponents.getOrPut(editor) { mutableListOf() }.add(component)
  }

  fun removeTopComponent(editor: FileEditor, component: JComponent) {
    topComponents[editor]?.remove(component)
  }

  fun addBottomComponent(editor: FileEditor, component: JComponent) {
    bottomComponents.getOrPut(editor) { mutableListOf() }.add(component)
  }

  fun removeBottomComponent(editor: FileEditor, component: JComponent) {
    bottomComponents[editor]?.remove(component)
  }

  fun getTopComponents(editor: FileEditor): List<JComponent> = topComponents[editor].orEmpty()

  override fun dispose() {
    coroutineScope.cancel()
  }

  override fun toString() = "EditorComposite(file=${file.name}, editors=${allEditors.size})"
}

/** Suspends until the composite has its editors. */
suspend fun EditorComposite.waitForFullyCompleted() = editorsDeferred.await()

/** A composite whose editors arrive in a model flow: at once when the model is precomputed, else on the UI thread. */
class EditorWithProviderComposite(file: VirtualFile, model: Flow<EditorCompositeModel>, project: Project, coroutineScope: CoroutineScope) :
  EditorComposite(file, project, coroutineScope) {
  init {
    if (model is PrecomputedCompositeModel) setEditors(model.model)
    else coroutineScope.launch(Dispatchers.EDT) { model.collect { setEditors(it) } }
  }
}

/** A window of editor tabs: a tab per composite. */
class EditorWindow internal constructor(val owner: EditorsSplitters) {
  private val composites = CopyOnWriteArrayList<EditorComposite>()
  private val tabs = java.util.concurrent.ConcurrentHashMap<EditorComposite, TabInfo>()

  val tabbedPane = EditorTabbedContainer()

  var selectedComposite: EditorComposite? = null
    internal set(value) {
      field = value
      value?.let(::tabOf)?.let { tabbedPane.tabs.select(it, false) }
    }

  fun composites(): List<EditorComposite> = composites.toList()
  val allComposites: List<EditorComposite> get() = composites()

  fun getComposite(file: VirtualFile): EditorComposite? = composites.firstOrNull { it.file == file }

  /** The composite's tab in this window. */
  fun tabOf(composite: EditorComposite): TabInfo? = tabs[composite]

  internal fun add(composite: EditorComposite, tab: TabInfo = TabInfo(composite.component).apply { text = composite.file.presentableName }) {
    composites.add(composite)
    tabs[composite] = tab
    tabbedPane.tabs.addTab(tab, composites.size - 1)
    composite.shownDeferred.complete(Unit)
  }

  internal fun remove(composite: EditorComposite) {
    composites.remove(composite)
    tabs.remove(composite)?.let(tabbedPane.tabs::removeTab)
    if (selectedComposite == composite) selectedComposite = composites.lastOrNull()
  }

  /** Closes the composite's tab in this window and releases the composite; the window stays even when left empty (one window a frame here). */
  fun closeFile(file: VirtualFile, composite: EditorComposite, disposeIfNeeded: Boolean) {
    if (composite.file == file && composite in composites) owner.manager.closeComposite(this, composite)
  }
}

/** The tab strip of a window. */
class EditorTabbedContainer internal constructor() {
  val tabs: JBTabs = JBTabsImpl()
}

/** The windows of a frame; their composites live in its scope. */
class EditorsSplitters internal constructor(val coroutineScope: CoroutineScope, internal val manager: FileEditorManagerImpl) {
  /**
   * Always the single window made here; nothing adds another, where the platform's splitters add a
   * window for each split.
   */
  private val windows = CopyOnWriteArrayList(listOf(EditorWindow(this)))

  fun windows(): List<EditorWindow> = windows.toList()

  var currentWindow: EditorWindow = windows.first()
    internal set
}

/** Listener of the topic: told when a modal dialog opens while the UI thread waits for an editor composite. */
interface EditorCompositeModalityListener {
  fun onNewModalityInsideBlockingWaitOnEdt()

  companion object {
    @JvmField
    val TOPIC = com.intellij.util.messages.Topic(EditorCompositeModalityListener::class.java)
  }
}

/** Extension point "com.intellij.editorTabTitleProvider": the title of a file's tabs; null lets the next provider (at last the file's name) decide. */
interface EditorTabTitleProvider {
  fun getEditorTabTitle(project: Project, file: VirtualFile): String?
  suspend fun getEditorTabTitleAsync(project: Project, file: VirtualFile): String? = getEditorTabTitle(project, file)
}

/** Extension point "com.intellij.editorTabColorProvider": the colours of a file's tabs. */
interface EditorTabColorProvider {
  fun getEditorTabColor(project: Project, file: VirtualFile): java.awt.Color?
  fun getEditorTabForegroundColor(project: Project, file: VirtualFile): com.intellij.openapi.editor.colors.ColorKey? = null
}

/** Extension point "com.intellij.editorSkeletonPolicy": whether a composite shows a skeleton while it loads, and after how long. */
interface EditorSkeletonPolicy {
  fun shouldShowSkeleton(fileEditorComposite: FileEditorComposite): com.intellij.util.ThreeState
  fun getSkeletonDelayMs(fileEditorComposite: FileEditorComposite): Long
}
