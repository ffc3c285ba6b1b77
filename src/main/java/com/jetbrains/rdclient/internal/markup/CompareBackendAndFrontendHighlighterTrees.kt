/*
 * Internal action that builds highlighter tree dumps for the current editor from both the frontend
 * and the backend, with document text included. It shows them side by side in a text diff.
 */
package com.jetbrains.rdclient.internal.markup

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rd.platform.internal.RdInternalShowTextDiffManager
import com.jetbrains.rd.platform.internal.TextDiffPresentationData
import com.jetbrains.rdclient.daemon.util.getBackendDumpSync
import com.jetbrains.rdclient.daemon.util.getFrontendDump

class CompareBackendAndFrontendHighlighterTrees : DumpAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.dataContext.getData(CommonDataKeys.EDITOR) ?: return

    val frontendDump = getFrontendDump(editor, includeDocument = true)
    // Fetched synchronously, so the action waits on the backend before showing anything.
    val backendDump = getBackendDumpSync(editor, includeDocument = true)
    // The backend dump goes on the left side of the diff and the frontend dump on the right.
    val left = TextDiffPresentationData("Backend Tree", backendDump)
    val right = TextDiffPresentationData("Frontend Tree", frontendDump)
    RdInternalShowTextDiffManager.showDiff(project, "Compare Backend vs Frontend Trees", left, right)
  }
}
