// Stand-in for the backend's UI that the frontend shows: the project view of the folder (its files as
// a tree whose children are sent as the frontend expands them; a navigation opens the file in an
// editor; a drop of items on a folder moves or copies their files there, a drop outside offers the
// files for the client to download, as does offerDownload), the tool windows and dialogs the console asks it to open, the models of split components
// and the images of icons.
package standin

import com.intellij.idea.AppMode
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndAction
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndResult
import com.jetbrains.codeWithMe.model.DndEmptyResult
import com.jetbrains.codeWithMe.model.DndFileFromBackendToClientFs
import com.jetbrains.codeWithMe.model.DndFileFromBackendToClientFsResult
import com.jetbrains.codeWithMe.model.DndItemsInsideSelf
import com.intellij.platform.rpc.RemoteApis
import com.intellij.ui.split.SplitComponentId
import com.jetbrains.codeWithMe.model.RdProjectViewAsyncPane
import com.jetbrains.codeWithMe.model.RdProjectViewItem
import com.jetbrains.codeWithMe.model.RdProjectViewItemDescriptor
import com.jetbrains.codeWithMe.model.RdProjectViewPresentationFragment
import com.jetbrains.codeWithMe.model.RdProjectViewSelectByFileId
import com.jetbrains.codeWithMe.model.RdProjectViewSelectByPath
import com.jetbrains.codeWithMe.model.RdSimpleTextAttributes
import com.jetbrains.codeWithMe.model.projectViewModel
import com.jetbrains.ide.model.uiautomation.BeAction
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeDialog
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.ide.model.uiautomation.BeTitleModel
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.DialogModality
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.uiAutomationInteractionModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.ide.model.BeIdeaToolWindow
import com.jetbrains.rd.ide.model.IconIdModel
import com.jetbrains.rd.ide.model.ImageIconSources
import com.jetbrains.rd.ide.model.NavigationByFileId
import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.RemoteFileDownloadModel
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionHandler
import com.jetbrains.rdserver.clipboard.allowFileTransmissionAndConvertToRemoteAddress
import com.jetbrains.rdserver.clipboard.toFileTransmissionRequest
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.getToolWindowModel
import com.jetbrains.rd.ide.model.projectDocumentOperationModel
import com.jetbrains.rd.ide.model.shellModel
import com.jetbrains.rd.platform.codeWithMe.rpc.SplitComponentApi
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

class BackendUi(private val protocol: IProtocol, private val lifetime: Lifetime, private val files: BackendFiles) {
  private val ids = ConcurrentHashMap<Path, Int>()
  private val paths = ConcurrentHashMap<Int, Path>()
  private val nextId = AtomicInteger()
  private val nextDialogId = AtomicInteger()
  private var solution: Solution? = null
  private val transmission = FileTransmissionHandler(lifetime, protocol.fileTransmissionModel)

  /** The split components' models shown on the frontend; each completes when the backend disposes it. */
  private val splitComponents = ConcurrentHashMap<SplitComponentId, CompletableDeferred<Unit>>()

  init {
    RemoteApis.register(SplitComponentApi::class, object : SplitComponentApi {
      override suspend fun subscribeOnDispose(id: SplitComponentId): Deferred<Unit> = splitComponents.computeIfAbsent(id) { CompletableDeferred() }
    })
    // The image of an icon is the PNG file of its path in the folder, when there is one.
    protocol.shellModel.loadIconSources.set { id -> files.folder.resolve(id.path).takeIf { it.isRegularFile() }?.let { ImageIconSources(Files.readAllBytes(it)) } }
  }

  /** Disposes the model of the split component, as the backend does when its view closes. */
  fun disposeSplitComponent(id: SplitComponentId) {
    splitComponents.remove(id)?.complete(Unit)
  }

  /** Serves the folder as the solution's project view: one pane, the folder its root item. */
  fun serve(solution: Solution) {
    this.solution = solution
    val pane = RdProjectViewAsyncPane(PANE_ID, "Project", 0, true, null)
    pane.expand.set { id: Int -> paths[id]?.let { send(pane, it) } ?: Unit }
    pane.expandByPath.set { path: String -> expandTo(pane, Path.of(path)) }
    pane.expandById.set { fileId -> files.pathOf(fileId)?.let { expandTo(pane, it) } }
    pane.select.advise(lifetime) { request ->
      val path = when (request) {
        is RdProjectViewSelectByFileId -> files.pathOf(request.fileId)
        is RdProjectViewSelectByPath -> Path.of(request.path)
      }
      path?.let { expandTo(pane, it) }?.let { (pane.selection as RdProperty<Int?>).receive(it) }
    }
    pane.navigate.set { navigation -> navigation.ids.mapNotNull(paths::get).forEach(::open) }
    pane.navigateByPath.set { navigation -> open(Path.of(navigation.path)) }
    pane.dnd.set { request -> drop(pane, request) }
    pane.items[idOf(files.folder)] = item(null, files.folder)
    solution.projectViewModel.panes[PANE_ID] = pane
    // Once the frontend shows the pane (it has bound it by then), it hears that the root's children are all there.
    solution.projectViewModel.currentPane.advise(lifetime) { id -> if (id == PANE_ID) EventQueue.invokeLater { pane.childrenLoaded.fire(null) } }
  }

  private fun idOf(path: Path): Int = ids.computeIfAbsent(path.toAbsolutePath().normalize()) { nextId.incrementAndGet().also { id -> paths[id] = it } }

  private fun children(directory: Path): List<Path> = Files.list(directory).use { stream ->
    stream.toList().sortedWith(compareBy<Path>({ !it.isDirectory() }, { it.name }))
  }

  private fun item(parentId: Int?, path: Path, sortKey: Int = 0): RdProjectViewItem {
    val directory = path.isDirectory()
    val descriptor = RdProjectViewItemDescriptor(
      presentation = listOf(RdProjectViewPresentationFragment(path.name, path.toString(), RdSimpleTextAttributes(0, null))),
      icon = IconIdModel(if (directory) "folder" else "file-type:" + path.name.substringAfterLast('.', "none")),
      sortKey = sortKey,
      path = path.toString(),
      isDirectory = directory,
      hasChildren = directory,
      canNavigate = !directory,
      canNavigateToSource = !directory,
    )
    return RdProjectViewItem(parentId, descriptor)
  }

  /** Sends the children of the directory that the frontend has not got yet. */
  private fun send(pane: RdProjectViewAsyncPane, directory: Path) {
    val parentId = idOf(directory)
    if (directory.isDirectory()) children(directory).forEachIndexed { index, child ->
      val id = idOf(child)
      if (!pane.items.containsKey(id)) pane.items[id] = item(parentId, child, index)
    }
    pane.childrenLoaded.fire(parentId)
  }

  /** Sends the items down to the path's; answers its item id (null outside the folder). */
  private fun expandTo(pane: RdProjectViewAsyncPane, path: Path): Int? {
    val target = path.toAbsolutePath().normalize()
    if (!target.startsWith(files.folder)) return null
    generateSequence(target.parent) { it.parent }.takeWhile { it.startsWith(files.folder) }.toList().asReversed().forEach { send(pane, it) }
    return idOf(target)
  }

  /** A drop in the frontend's tree: items into a folder, or items out to the client's disk. */
  private fun drop(pane: RdProjectViewAsyncPane, request: AbstractRdProjectViewDndAction): AbstractRdProjectViewDndResult? = when (request) {
    is DndItemsInsideSelf -> {
      val target = paths[request.targetId]?.let { if (it.isDirectory()) it else it.parent }
      if (target != null) request.ids.mapNotNull(paths::get).forEach { moveOrCopy(pane, it, target, request.actionType) }
      pane.update.fire(null)
      DndEmptyResult
    }
    is DndFileFromBackendToClientFs -> DndFileFromBackendToClientFsResult(request.ids.mapNotNull(paths::get).filter { it.isRegularFile() }.map(::offer))
    else -> DndEmptyResult
  }

  /** Moves or copies the file (a folder is moved, not copied) into the folder, unless one of its name is there. */
  private fun moveOrCopy(pane: RdProjectViewAsyncPane, source: Path, folder: Path, action: RdDndActionType) {
    val destination = folder.resolve(source.name)
    // A name already in the target folder makes this drop do nothing, and a folder is never
    // copied; the IDE instead asks the user about the clash and copies folders with their
    // contents.
    if (Files.exists(destination)) return
    if (action == RdDndActionType.Move) {
      Files.move(source, destination)
      ids.remove(source)?.let { id -> paths.remove(id); pane.items.remove(id) }
    }
    else if (source.isRegularFile()) Files.copy(source, destination)
    if (pane.items.containsKey(idOf(folder))) send(pane, folder)
  }

  /** Offers the host's file for the client to fetch; answers its address. */
  private fun offer(file: Path): RemoteFileAddress {
    val address = AppMode.runAsRemoteDevHost { file.allowFileTransmissionAndConvertToRemoteAddress() }
    transmission.sendFileAsync(file.toFile(), address.toFileTransmissionRequest())
    return address
  }

  /** Asks the frontend to download the host's files into a folder that the user chooses. */
  fun offerDownload(files: List<Path>) {
    val solution = solution ?: return
    solution.getOrCreateExtension(RemoteFileDownloadModel::class, ::RemoteFileDownloadModel).chooseTargetDirectoryAndDownloadFile.fire(files.map(::offer))
  }

  /** Opens the file in an editor, as the backend does when it navigates. */
  private fun open(path: Path) {
    val solution = solution ?: return
    if (path.isDirectory()) return
    solution.projectDocumentOperationModel.navigate.fire(NavigationByFileId(files.fileId(path), 0, solution.projectId))
  }

  /** Opens a tool window of the id and title, its one tab showing the title, active. */
  fun openToolWindow(id: String, title: String) {
    val model = solution?.getToolWindowModel() ?: return
    val toolWindow = BeToolWindow(BeTitleModel(title, null), BeToolWindowPosition.Bottom)
    toolWindow.content.tabs.add(BeTab(title, BeLabel(true).apply { text.set(title) }))
    toolWindow.content.selectedIndex.set(0)
    toolWindow.state.set(BeToolWindowState.Active)
    model.availableToolWindows[id] = BeIdeaToolWindow(toolWindow)
  }

  /**
   * Opens a dialog with the title and the text, and an OK button; the dialog closes when the user
   * answers it (the backend then drops it). Answers the dialog's id.
   */
  fun openDialog(title: String, text: String, modality: DialogModality = DialogModality.MODELESS): Int {
    val id = nextDialogId.incrementAndGet()
    val dialog = BeDialog(title, modality, solution?.projectId)
    dialog.content.set(BeLabel(true).apply { this.text.set(text) })
    dialog.acceptButton.set(BeButton(BeAction(), BeLabel(true).apply { this.text.set("OK") }).apply {
      action.click.advise(lifetime) { dialog.result.set(DialogResult.OK) }
    })
    val dialogs = protocol.uiAutomationInteractionModel.dialogs
    dialog.result.advise(lifetime) { if (it != null) dialogs.remove(id) }
    dialogs[id] = dialog
    return id
  }

  companion object {
    const val PANE_ID = "ProjectPane"
  }
}
