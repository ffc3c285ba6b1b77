/*
 * Shows a warning link in the toolbar when the current project's protocol reports out-of-sync
 * models, and opens a warning dialog when the link is clicked. `update` runs on the EDT. It hides
 * the action when there is no project or no out-of-sync model. Otherwise it builds a message from
 * the backend build (or "Unknown") and the local build, and stores it in the presentation. The
 * link made by `createCustomComponent` reads that stored message from the same presentation when
 * clicked, so `update` has to run before a click can show any text.
 */
package com.jetbrains.thinclient.connection

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.platform.frontend.split.connection.ConnectionInfoProvider
import com.intellij.ui.components.labels.LinkLabel
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import javax.swing.JComponent

internal class VersionMismatchIndicatorAction : DumbAwareAction(), CustomComponentAction {
    override fun getActionUpdateThread() = ActionUpdateThread.EDT
    companion object {
        /**
         * Shared between `update`, which writes the message, and the link's click handler, which
         * reads it through the same `Presentation`.
         */
        private val myErrorMessageKey: Key<String> = Key.create("codeWithMe-versionMismatch-errorMessage")
    }

    override fun update(e: AnActionEvent) {
        val project = e.project
        if (project == null) {
            e.presentation.isEnabledAndVisible = false
            return
        }

        val protocol = project.protocol
        // Visibility also decides whether the message is rebuilt, so a hidden action keeps
        // whatever message was stored earlier.
        e.presentation.isEnabledAndVisible = protocol.outOfSyncModels.isNotEmpty()
        if (e.presentation.isEnabledAndVisible) {
            val message = PlatformFrontendSplitBundle.message("version.mismatch.indicator.warning",
                                                              ConnectionInfoProvider.backendBuildNumber?:"Unknown",
                                                              ApplicationInfo.getInstance().build)
            e.presentation.putClientProperty(myErrorMessageKey, message)
        }
    }

    /**
     * Left empty because clicks are handled by the custom link component rather than by the action
     * itself.
     */
    override fun actionPerformed(e: AnActionEvent) {}
    override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
        // The handler reads the client property at click time instead of capturing it here, so the
        // dialog shows the message from the most recent `update`.
        val link = LinkLabel<Any>(PlatformFrontendSplitBundle.message("version.mismatch.indicator.label"), AllIcons.General.Warning) { _, _ ->
            Messages.showWarningDialog(
                presentation.getClientProperty(myErrorMessageKey),
                PlatformSplitBundle.message("product.name")
            )
        }
        return link
    }
}
