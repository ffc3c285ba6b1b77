/*
 * Once the code structure model exists for a session, subscribes for that lifetime to incoming
 * structure trees and passes each one to updateFileStructureModel, then sends the current
 * Structure tool window visibility once.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.rd.ide.model.CodeStructureTreeModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Receives file structure tree nodes and fills the tree model.
 */
@Suppress("UnstableApiUsage")
internal class FrontendFileStructureProtocolListener : SolutionExtListener<CodeStructureTreeModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: CodeStructureTreeModel) {
    model.treeNodes.advise(lifetime) {
      LOG.trace("Received file structure tree from backend. Number of tree elements is ${it.treeNodes.size}.")
      updateFileStructureModel(lifetime, it, model, it.documentTimestamp, session.project)
    }

    val toolWindowManager = ToolWindowManager.getInstance(session.project)
    // This sends the initial state; later changes arrive through
    // FrontendFileStructureToolWindowManagerListener.
    sendToolwindowVisibilityState(toolWindowManager, model)
  }
}
