/*
 * An action that opens developer tools for the frontend browser taken from the event's data
 * context. update enables and shows it only when that browser is present, and actionPerformed
 * checks again, logging a warning and returning if the browser is absent.
 */
package com.jetbrains.thinclient.cef

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbAwareAction

internal class FrontendCefOpenDevToolsAction : DumbAwareAction() {

    override fun actionPerformed(e: AnActionEvent) {
        val browser = e.dataContext.getData(FRONTEND_JB_CEF_BROWSER)
        if (browser == null) {
            LOG.warn("JBCefBrowser is not provided in the data context. Abort action")
            return
        }

        LOG.warn("Open frontend browser devtools action: browser=$browser")

        browser.openDevtools()
    }

    override fun update(e: AnActionEvent) {
        val browser = e.dataContext.getData(FRONTEND_JB_CEF_BROWSER)
        LOG.debug("Update frontend browser action: browser=$browser")

        e.presentation.isEnabledAndVisible = browser != null
    }

    /**
     * update runs on the EDT, which is where the data context is read.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT
}

private val LOG = logger<FrontendCefOpenDevToolsAction>()
