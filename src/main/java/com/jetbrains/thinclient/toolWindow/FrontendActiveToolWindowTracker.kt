/*
 * Tracks the frontend's active tool window through the shared model's active property and keeps
 * the tool window states in step with it. When the active id becomes null, a focused window is
 * demoted to merely active. Any change to the available tool windows, and construction itself,
 * refreshes the active content. Visibility treats only a Disabled access level as hidden.
 */
package com.jetbrains.thinclient.toolWindow

import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.BeIdeaToolWindow
import com.jetbrains.rd.ide.model.RdActiveToolWindow
import com.jetbrains.rd.ide.model.RdToolWindowAccessLevel
import com.jetbrains.rd.ide.model.ToolWindowModel
import com.jetbrains.rd.platform.codeWithMe.toolWindow.ActiveToolWindowTracker
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty

/**
 * Active tool window tracker used on the frontend.
 */
internal class FrontendActiveToolWindowTracker(project: Project, val model: ToolWindowModel, lifetime: Lifetime) :
    ActiveToolWindowTracker(project, model.active, lifetime) {

    init {
        property.advise(lifetime) { beToolWindowId ->
            // No active tool window: demote a focused one to merely active
            if (beToolWindowId == null) {
                model.availableToolWindows.values.asSequence().map { it.toolWindow.state }
                    .find { it.valueOrNull == BeToolWindowState.ActiveAndFocused }
                    ?.set(BeToolWindowState.Active)
            }
        }

        model.availableToolWindows.view(lifetime) { lt, id, value -> updateActiveContent() }

        updateActiveContent()
    }

    override fun isVisible(toolWindowId: String): Boolean {
        val toolWindow = model.availableToolWindows[toolWindowId]

        // A tool window missing from the map, or one with no access level set, counts as visible,
        // because null differs from Disabled.
        return toolWindow?.accessLevel?.valueOrNull != RdToolWindowAccessLevel.Disabled
    }
}
