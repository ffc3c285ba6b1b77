/*
 * Presents one project view item whose data lives in the binding's model, looking its descriptor
 * up by id on every access. Text, icon, file status, navigation flags and child presence all come
 * from that descriptor. Its path yields a content-less virtual file whose parent is found by
 * building a node for the parent id. With no id or no matching item, the node falls back to
 * defaults such as the name ROOT.
 */
package com.jetbrains.thinclient.projectView.nodes

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.impl.nodes.NodeWithMeasurableExpand
import com.intellij.ide.util.treeView.PathElementIdProvider
import com.intellij.ide.util.treeView.PresentableNodeDescriptor
import com.intellij.ide.util.treeView.TreeNodeWithCacheableAttributes
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.problems.WolfTheProblemSolver
import com.intellij.util.PathUtil
import com.jetbrains.codeWithMe.model.RdProjectViewItemDescriptor
import com.jetbrains.rd.platform.codeWithMe.util.toInstance
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.thinclient.projectView.ThinClientProjectViewPaneBinding
import com.jetbrains.thinclient.toolWindow.GenericTreeNode
import com.jetbrains.thinclient.toolWindow.GenericTreeViewHost

class ThinClientProjectViewNode(
  val binding: ThinClientProjectViewPaneBinding,
  id: Int?,
  val parentId: Int?,
) : GenericTreeNode(binding.project, binding as GenericTreeViewHost, id), PathElementIdProvider, NodeWithMeasurableExpand, TreeNodeWithCacheableAttributes {

  companion object {
    // File status ids mapped to the FileStatus constants declared on FileStatus
    private val fileStatusMapping: Map<String, FileStatus> by lazy {
      // Reads each public field statically and drops values that are not a FileStatus; if two
      // share an id, the later one wins.
      FileStatus::class.java.fields
        .mapNotNull { it.get(null) }
        .filterIsInstance<FileStatus>()
        .associateBy { it.id }
    }
  }

  /**
   * Looked up afresh each time, so the node follows the current model; null when id is null or the
   * item is gone.
   */
  val descriptor: RdProjectViewItemDescriptor? get() {
    return id?.let { binding.model.items[it]?.descriptor }
  }

  val sortKey: Int
    get() = descriptor?.sortKey ?: 0

  /**
   * Builds a throwaway node for the parent id, carrying the parent item's own parentId, so each
   * getParent call climbs one level; null at the top or when the parent item is missing.
   */
  private val parentVirtualFile get() = (if (parentId != null) {
    binding.model.items[parentId]
  } else {
    null
  })?.let {  rdItem ->
    ThinClientProjectViewNode(binding, parentId, rdItem.parentId).virtualFile
  }

  override fun getPathElementId(): String {
    return name
  }

  override fun getPathElementType(): String {
    return "GenericProjectViewNode"
  }

  override fun getVirtualFile(): VirtualFile? {
    val descriptor = descriptor ?: return null
    val path = descriptor.path ?: return null
    // The resolver lambda defers the parent lookup until getParent is called, so no ancestor chain
    // is built up front.
    return ThinClientNodeVirtualFile(PathUtil.getFileName(path), path, descriptor.isDirectory) { parentVirtualFile }
  }

  override fun update(presentation: PresentationData) {
    val descriptor = descriptor ?: return

    descriptor.presentation.forEach {
      presentation.addText(PresentableNodeDescriptor.ColoredFragment(it.text, it.tooltip, it.attributes.toInstance()))
    }
    presentation.setIcon(descriptor.icon?.fromModel())
  }

  override fun getFileStatus(): FileStatus {
    // Unknown or absent status ids fall back to NOT_CHANGED.
    return descriptor?.fileStatus?.let { fileStatusId ->
      fileStatusMapping[fileStatusId]
    } ?:FileStatus.NOT_CHANGED
  }

  override fun getName(): String {
    // Uses the first fragment's trimmed text, e.g. fragments "src " and "(sources)" give the name
    // "src".
    return descriptor?.presentation?.firstOrNull()?.text?.trim() ?: "ROOT"
  }

  override fun getTestPresentation(): String {
    return descriptor?.presentation?.joinToString("") { it.text } ?: "ROOT"
  }

  override fun canNavigate(): Boolean {
    val descriptor = descriptor ?: return false
    return descriptor.canNavigate
  }

  override fun canNavigateToSource(): Boolean {
    val descriptor = descriptor ?: return false
    return descriptor.canNavigateToSource
  }

  override fun hasChildren(): Boolean {
    // With no descriptor the node reports children, so it still appears expandable.
    val descriptor = descriptor ?: return true
    return descriptor.hasChildren
  }

  override fun hasProblemFileBeneath(): Boolean {
    if (!Registry.`is`("projectView.showHierarchyErrors")) {
      return false
    }

    // Matches problem files whose path starts with this item's path per FileUtil.startsWith; an
    // item without a path matches nothing.
    return project?.let {
      WolfTheProblemSolver.getInstance(it)?.hasProblemFilesBeneath { file: VirtualFile ->
        val filePath = file.getPath()
        val itemPath = descriptor?.path
        itemPath != null && FileUtil.startsWith(filePath, itemPath)
      }
    } ?: false
  }

  override fun expandOnDoubleClick(): Boolean {
    return descriptor?.expandOnDoubleClick ?: super.expandOnDoubleClick()
  }

  override fun getCacheableAttributes(): Map<String, String>? {
    val descriptor = descriptor
    if (descriptor != null) {
      val path = descriptor.path
      if (path != null) {
        return mapOf("filePath" to path)
      }
    }
    return null
  }
}
