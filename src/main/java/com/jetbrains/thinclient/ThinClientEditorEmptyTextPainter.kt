/*
 * Paints the hints in an empty editor area. An optional workspace message comes first, then search
 * everywhere, the Project tool window, and three navigation actions with their shortcuts, in that
 * order.
 */
package com.jetbrains.thinclient

import com.intellij.ide.IdeBundle
import com.intellij.openapi.fileEditor.impl.EditorEmptyTextPainter
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent

class ThinClientEditorEmptyTextPainter : EditorEmptyTextPainter() {

  override fun advertiseActions(splitters: JComponent, painter: UIUtil.TextPainter) {
    // Picks the first extension whose isApplicable is true; later extensions are ignored even if
    // they could supply a message.
    val workspaceMessageProvider = ThinClientEditorEmptyTextCustomizer.EP_NAME.findFirstSafe { it.isApplicable() }
    val workspaceMessage = workspaceMessageProvider?.getWorkspaceMessage(splitters)
    // With no applicable customizer, or a null message, the list starts directly with search
    // everywhere.
    if (workspaceMessage != null) {
      appendLine(painter, workspaceMessage)
    }

    appendSearchEverywhere(painter)
    appendToolWindow(painter, IdeBundle.message("empty.text.project.view"), "Project", splitters)

    appendAction(painter, IdeBundle.message("empty.text.go.to.file"), getActionShortcutText("GotoFile"))
    appendAction(painter, IdeBundle.message("empty.text.recent.files"), getActionShortcutText("RecentFiles"))
    appendAction(painter, IdeBundle.message("empty.text.navigation.bar"), getActionShortcutText("ShowNavBar"))

  }
}
