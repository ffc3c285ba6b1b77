/*
 * Lets the user drag project view selections out of the pane and, when a drag fails outside the
 * IDE window, asks the backend to copy the dragged items to the client file system. A drag starts
 * only from selected nodes that have ids. Those ids, and the first node's name, ride on the drag
 * bean, and getName reads the name back for display. Native file drags carried as LocalFiles get a
 * label built from their file list.
 */
package com.jetbrains.thinclient.projectView.dnd

import com.intellij.ide.dnd.DnDAction
import com.intellij.ide.dnd.DnDDragStartBean
import com.intellij.ide.dnd.DnDEvent
import com.intellij.openapi.application.EDT
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndAction
import com.jetbrains.codeWithMe.model.DndFileFromBackendToClientFs
import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType
import com.jetbrains.rdclient.projectView.DnDClientSource
import com.jetbrains.thinclient.PlatformFrontendSplitBundle.message
import com.jetbrains.thinclient.projectView.ThinClientProjectViewPane
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.dnd.DragSourceDropEvent
import java.io.File
import java.io.IOException
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ThinClientDnDSource(private val pane: ThinClientProjectViewPane) : DnDClientSource(pane) {
  override fun canStartDragging(action: DnDAction?, dragOrigin: Point): Boolean {
    // This only checks that something is selected; startDragging still returns null when no
    // selected node has an id.
    return pane.selectedUserObjects.any()
  }

  override fun startDragging(action: DnDAction?, dragOrigin: Point): DnDDragStartBean? {
    val nodes = pane.selectedUserObjects.mapNotNull { it as? ThinClientProjectViewNode }
    if (nodes.isEmpty()) return null
    // The bean shows the first node's name and carries every non-null id, so nodes without an id
    // are silently left out of the drag.
    val name = nodes.first().name
    val ids = nodes.mapNotNull { it.id }

    return when {
      ids.any() -> DnDDragStartBean(ThinClientDndAttachedObject.ProjectViewItems(name, ids))
      else -> null
    }
  }

  override fun getName(bean: DnDDragStartBean): String? {
    val attachment = bean.attachedObject
    return when (attachment) {
      is ThinClientDndAttachedObject.ProjectViewItems -> attachment.name
      is ThinClientDndAttachedObject.LocalFiles -> getCopiedFileName(attachment)
      else -> null
    }
  }

  override fun dragDropEnd(dragEvent: DnDEvent?, dropEvent: DragSourceDropEvent?) {
    if (dragEvent == null || dropEvent == null) return
    // A drop that some target accepted needs nothing more, so only failed drops can become an
    // export to the client file system.
    if (dropEvent.dropSuccess) return
    val source = dragEvent.attachedObject
    if (source !is ThinClientDndAttachedObject.ProjectViewItems) return

    pane.binding.lifetime.coroutineScope.launch(Dispatchers.EDT) {
      val location = dropEvent.location ?: return@launch

      // Only drops outside the IDE window copy the items to the client file system
      val rootPane = SwingUtilities.getRootPane(pane.tree) ?: return@launch
      // The drop location is in screen coordinates, and convertPointFromScreen rewrites the point
      // in place to root pane coordinates, so contains can tell whether the pointer was still over
      // the window.
      SwingUtilities.convertPointFromScreen(location, rootPane)
      if (rootPane.contains(location)) return@launch

      val request = createProjectViewToClientFsDndRequest(source) ?: return@launch
      withContext(Dispatchers.Default) {
        scheduleRunDndActionOnBackend(request, pane)
      }
    }
  }

  private fun createProjectViewToClientFsDndRequest(source: ThinClientDndAttachedObject.ProjectViewItems): AbstractRdProjectViewDndAction? {
    return DndFileFromBackendToClientFs(
      source.ids,
      RdDndActionType.Copy,
      RdDndOrderType.None
    )
  }

  /**
   * The label uses the first file's name and the number of remaining files, so three files give
   * the first name and 2. A missing, unsupported or unreadable transferable falls back to the
   * empty-selection message.
   */
  private fun getCopiedFileName(data: ThinClientDndAttachedObject.LocalFiles): String? {
    val copiedFiles = (data.filesTransferable?.takeIf {
      it.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
    }?.let {
      try {
        return@let it.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>
      } catch (e: UnsupportedFlavorException) {
        return@let null
      } catch (e: IOException) {
        return@let null
      }
    }
    ?: listOf<Any?>())

    return when {
      copiedFiles.any() -> message("remote.files.dnd.shortened.selection.name", (copiedFiles.first() as File).name, copiedFiles.size - 1)
      else -> message("remote.files.dnd.empty.selection")
    }
  }
}
