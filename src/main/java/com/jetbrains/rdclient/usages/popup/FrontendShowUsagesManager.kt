package com.jetbrains.rdclient.usages.popup

import com.intellij.find.actions.ShowUsagesAction
import com.intellij.find.actions.ShowUsagesParameters
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.application
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.RdShowUsagesSession
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Shows the Show Usages popup of a backend session in the selected editor, searching the project's
 * files first. The popup closes when the session's lifetime ends; closing it calls [show]'s onClose.
 */
@Service
class FrontendShowUsagesManager {
  fun show(project: Project, model: FindUsagesModel, lifetime: Lifetime, session: RdShowUsagesSession, onClose: () -> Unit) {
    // The project scope comes first and the whole scope second, which is what makes the project's
    // files searched first.
    val handler = FrontendShowUsagesActionHandler(lifetime, project, model, session,
                                                  GlobalSearchScope.projectScope(project), GlobalSearchScope.allScope(project))
    // Null when the selected editor is not a text editor, and then the popup has no editor.
    val editor = (FileEditorManager.getInstance(project).selectedEditor as? TextEditor)?.editor
    val popup = ShowUsagesAction.showElementUsages(ShowUsagesParameters(project, editor), handler)
    popup.addListener(object : JBPopupListener {
      // Runs however the popup closes, including when the end of the lifetime cancels it.
      override fun onClosed(event: LightweightWindowEvent) = onClose()
    })
    // Cancelled later on the UI thread, since the termination callback may run on any thread and
    // the popup is UI.
    lifetime.onTermination { application.invokeLater { popup.cancel() } }
  }
}
