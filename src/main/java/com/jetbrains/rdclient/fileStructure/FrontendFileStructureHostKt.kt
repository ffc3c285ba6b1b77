/*
 * Turns a flat list of structure nodes from the backend into a tree of
 * ProtocolStructureViewTreeElement and publishes it through FrontendFileStructureHost. It also
 * writes the Structure tool window's visibility into the protocol model. The tree is built on a
 * background dispatcher inside the given lifetime and then stored on the EDT. Nodes name their
 * children by index into the list, and node 0 is the top node.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.rd.ide.model.CodeStructureTreeModel
import com.jetbrains.rd.ide.model.CodeStructureTreeNode
import com.jetbrains.rd.ide.model.CodeStructureTreeNodesList
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.StructureTimestamp
import com.jetbrains.rd.util.lifetime.Lifetime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal val LOG = Logger.getInstance(FrontendFileStructureHost::class.java)

internal fun sendToolwindowVisibilityState(toolWindowManager: ToolWindowManager, treeModel: CodeStructureTreeModel) {
  // If no Structure tool window is registered, nothing is sent and the model keeps its previous
  // value.
  val structureToolWindow = toolWindowManager.getToolWindow("Structure") ?: return
  val isVisibleOnClient = structureToolWindow.isVisible
  treeModel.toolWindowVisible.set(isVisibleOnClient)
}

internal fun updateFileStructureModel(
  lifetime: Lifetime,
  structure: CodeStructureTreeNodesList,
  treeModel: CodeStructureTreeModel,
  documentTimestampModel: StructureTimestamp?,
  project: Project
) {
  lifetime.coroutineScope.launch(Dispatchers.Default) {
    LOG.trace("Started updating file structure tree...")

    // Root placeholder element that holds the received top-level nodes as children
    val structureTree = ProtocolStructureViewTreeElement(
      null,
      CodeStructureTreeNode(0, emptyList(), emptyList(), emptyList(), false, 0, 0, "loading", "loading", null, null, false),
      arrayOf(), project, null, null)
    structureTree.documentId = documentTimestampModel?.documentId

    val treeNodes = structure.treeNodes
    // Only the children of node 0 are kept; the loading placeholder takes its place as root and
    // carries the document id.
    structureTree.children =
      if (treeNodes.isEmpty()) arrayOf()
      else processTree(treeModel, treeNodes, 0, documentTimestampModel?.documentId, null, project).children

    LOG.trace("Finished updating file structure tree. Scheduling it for UI tree update...")

    // The property is set on the EDT, so its observers are notified there.
    launch(Dispatchers.EDT) {
      FrontendFileStructureHost.getInstance(project).structureTree.set(Triple(structure.structureType, structureTree, documentTimestampModel))
      LOG.trace("Finished updating file structure UI tree")
    }
  }
}

private fun processTree(
  tree: CodeStructureTreeModel,
  list: List<CodeStructureTreeNode>,
  index: Int,
  documentId: RdDocumentId?,
  parent: ProtocolStructureViewTreeElement?,
  project: Project): ProtocolStructureViewTreeElement {
  val result = ProtocolStructureViewTreeElement(tree, list[index], arrayOf(), project, documentId, parent)
  // Each child index resolves recursively against the same list; for example, children [2, 5]
  // build elements from list[2] and list[5], with result as their parent.
  val children = list[index].children.map { processTree(tree, list, it.toInt(), documentId, result, project) }
  result.children = children.toTypedArray()
  return result
}
