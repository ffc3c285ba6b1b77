/*
 * When the project view shows a pane, this sets the currentPane property of the project's
 * ThinClientProjectViewHost model to that pane's id and ignores the previous pane.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.projectView.impl.ProjectViewListener
import com.intellij.openapi.project.Project

internal class ThinClientProjectViewListener(private val project: Project) : ProjectViewListener {
    override fun paneShown(current: AbstractProjectViewPane, previous: AbstractProjectViewPane?) {
      val thinClientProjectViewHost = ThinClientProjectViewHost.getInstance(project)
      thinClientProjectViewHost.model.currentPane.set(current.id)
    }
}
