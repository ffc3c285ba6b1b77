/*
 * Accepts drops onto project view nodes and turns each one into a backend request. The request
 * either moves or copies project view items within the tree or sends local files into the target
 * node. getSource filters what can be dropped: objects attached by this pane pass through, and
 * native drags are wrapped as LocalFiles only when they offer a Java file list. getTarget takes
 * the last node of a tree path, and execute builds the request with the target's id and passes it
 * to scheduleRunDndActionOnBackend.
 */
package com.jetbrains.thinclient.projectView.dnd

import com.intellij.ide.dnd.DnDNativeTarget
import com.jetbrains.codeWithMe.model.DndFileFromClientFsToBackend
import com.jetbrains.codeWithMe.model.DndItemsInsideSelf
import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType
import com.jetbrains.rd.ide.model.RdDndTargetType
import com.jetbrains.rdclient.projectView.DnDClientTarget
import com.jetbrains.rdserver.clipboard.allowFileTransmissionAndConvertToRemoteAddress
import com.jetbrains.thinclient.projectView.ThinClientProjectViewPane
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.io.IOException
import javax.swing.tree.TreePath

class ThinClientDnDTarget(private val pane: ThinClientProjectViewPane) : DnDClientTarget<ThinClientDndAttachedObject, ThinClientProjectViewNode>(pane) {

  override fun getSource(obj: Any): ThinClientDndAttachedObject? {
    return extractSupportedSourceOrNull(obj)
  }

  override fun getTarget(path: TreePath): ThinClientProjectViewNode? {
    val node = path.lastPathComponent
    return node as? ThinClientProjectViewNode
  }

  override fun isApplicableFor(
    source: ThinClientDndAttachedObject,
    target: ThinClientProjectViewNode,
    orderType: RdDndOrderType,
    actionType: RdDndActionType
  ): Boolean {
    // A single item dropped onto its own node is refused. For local files or several ids the left
    // side is null, so in those cases only a target with a null id is refused.
    if ((source as? ThinClientDndAttachedObject.ProjectViewItems)?.ids?.singleOrNull() == target.id) return false

    return true
  }

  override fun getTargetOrderType(target: ThinClientProjectViewNode): RdDndTargetType {
    // Nodes without a descriptor, or whose descriptor gives no type, use the default target type.
    return target.descriptor?.dndTargetType ?: RdDndTargetType.Default
  }

  override fun execute(source: ThinClientDndAttachedObject, target: ThinClientProjectViewNode, orderType: RdDndOrderType, actionType: RdDndActionType) {
    // A target without an id cannot be named in a backend request, so the drop is ignored.
    val targetNodeId = target.id ?: return

    when (source) {
      is ThinClientDndAttachedObject.ProjectViewItems -> {
        val request = DndItemsInsideSelf(
          source.ids,
          targetNodeId,
          actionType,
          orderType
        )

        scheduleRunDndActionOnBackend(request, pane)
      }
      is ThinClientDndAttachedObject.LocalFiles -> {
        val files = source.filesTransferable
                      ?.takeIf { it.isDataFlavorSupported(DataFlavor.javaFileListFlavor) }
                      ?.let {
                        try {
                          return@let it.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>
                        } catch (e: UnsupportedFlavorException) {
                          return@let null
                        } catch (e: IOException) {
                          return@let null
                        }
                      }
                      ?: return

        // Each local path is converted with allowFileTransmissionAndConvertToRemoteAddress before
        // it goes into the request, and an empty file list sends no request at all.
        val filesModel = files.map { (it as File).toPath().allowFileTransmissionAndConvertToRemoteAddress() }
        if (filesModel.isNotEmpty()) {
          val request = DndFileFromClientFsToBackend(
            filesModel,
            targetNodeId,
            actionType,
            orderType
          )

          scheduleRunDndActionOnBackend(request, pane)
        }
      }
    }
  }

  private fun extractSupportedSourceOrNull(obj: Any): ThinClientDndAttachedObject? {
    when {
      obj is ThinClientDndAttachedObject -> return obj
      obj is DnDNativeTarget.EventInfo && isFileFromLocalFileSystem(obj) -> return ThinClientDndAttachedObject.LocalFiles(obj.transferable)
      else -> return null
    }
  }

  private fun isFileFromLocalFileSystem(eventInfo: DnDNativeTarget.EventInfo): Boolean =
    eventInfo.transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
}
