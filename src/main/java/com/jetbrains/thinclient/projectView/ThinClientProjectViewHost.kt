/*
 * Project-level service that collects the bindings of async Project View panes and reports
 * readiness once at least one binding exists and every binding is ready. Changes in problem counts
 * are merged by a 300 ms EDT alarm, which then refreshes presentations from the root in every
 * registered pane.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.SingleAlarm
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.codeWithMe.model.projectViewModel
import com.jetbrains.codeWithMe.model.ProjectViewModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel

@Service(Service.Level.PROJECT)
class ThinClientProjectViewHost(private val project: Project) : LifetimedService() {
    companion object {
        fun getInstance(project: Project): ThinClientProjectViewHost {
            return project.service()
        }
    }

    /**
     * Each entry is removed when the lifetime passed to addUniquePaneBinding ends.
     */
    private val paneBindings = mutableListOf<ThinClientProjectViewPaneBinding>()

    val model: ProjectViewModel
        get() = project.frontendProjectSession.protocolModel.projectViewModel

    private val problemFileUpdateAlarm = SingleAlarm.singleEdtAlarm(300, this) {
        ThreadingAssertions.assertEventDispatchThread()

        paneBindings.forEach { pane -> pane.pane.updatePresentationsFromRoot() }
    }

    /**
     * Returns false while no pane is registered, even though all() alone would be true on an empty
     * list.
     */
    fun isReady() = paneBindings.isNotEmpty() && paneBindings.all { it.isReady }

    internal fun addUniquePaneBinding(paneLifetime: Lifetime, binding: ThinClientProjectViewPaneBinding) {
        paneBindings.addUnique(paneLifetime, binding)
    }

    internal fun problemsCountChanged() {
        // Each call restarts the 300 ms delay, so a burst of changes causes a single refresh after
        // the last one.
        problemFileUpdateAlarm.cancelAndRequest()
    }
}
