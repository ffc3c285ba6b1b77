/*
 * Builds a project timestamp model from the project in the data context, identified by its
 * rdProjectId.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.ProjectTimestampModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

class ProjectTimestampModelProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return null
    // A missing project and the platform's default project, which is not an opened project, both
    // yield null.
    if (project.isDefault) return null
    return ProjectTimestampModel(project.rdProjectId)
  }
}
