/*
 * Records the project-view selection as one tree id plus the ids of the selected nodes.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.ProjectViewTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.thinclient.projectView.getThinClientNodes

class ProjectViewTimestampsProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    val nodes = dataContext.getThinClientNodes()
    // Selections that span two trees, or empty ones, have no single tree id and give null.
    val treeId = nodes.map { it.binding.model.id }.distinct().singleOrNull() ?: return null
    // Nodes with a null id are left out.
    val ids = nodes.mapNotNull { it.id }
    return ProjectViewTimestampModel(treeId, ids)
  }
}
