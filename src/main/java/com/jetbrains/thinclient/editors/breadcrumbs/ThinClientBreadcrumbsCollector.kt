/*
 * Supplies editor breadcrumbs from a crumbs session kept on the editor's text control model
 * instead of computing them locally. watchForChanges subscribes once per editor, stores that
 * subscription's lifetime in the editor's user data, and reruns the change handler whenever the
 * session or its crumbs change. computeCrumbs returns the crumbs already held by the session and,
 * when the session is for another offset, sets a new session for the caret offset so the answer
 * arrives through that subscription. MyTextControlListener rebuilds the breadcrumb component when
 * crumb availability changes, and RdCrumb adapts each model crumb to navigation, highlighting and
 * context actions.
 */
package com.jetbrains.thinclient.editors.breadcrumbs

import com.intellij.codeInsight.breadcrumbs.FileBreadcrumbsCollector
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.breadcrumbs.Crumb
import com.intellij.xml.breadcrumbs.NavigatableCrumb
import com.intellij.xml.breadcrumbs.reinitBreadcrumbComponent
import com.jetbrains.rd.ide.editor.getAreCrumbsAvailable
import com.jetbrains.rd.ide.editor.getCrumbsSession
import com.jetbrains.rd.ide.model.CrumbActionEvent
import com.jetbrains.rd.ide.model.CrumbModel
import com.jetbrains.rd.ide.model.CrumbSession
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.platform.util.getLifetime
import com.jetbrains.rd.platform.util.userData
import com.jetbrains.rd.ui.icons.toIdeaIcon
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdclient.document.textControlModel
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener

import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.Icon

class ThinClientBreadcrumbsCollector(private val project: Project) : FileBreadcrumbsCollector() {
  companion object {
    val logger = Logger.getInstance(ThinClientBreadcrumbsCollector::class.java)
  }

  override fun watchForChanges(
    file: VirtualFile,
    editor: Editor,
    disposable: Disposable,
    changesHandler: Runnable
  ) {
    // An existing subscription is reused while its lifetime is alive, so repeated calls for the
    // same editor do not add duplicate handlers; a new one is made only when none exists or the
    // old one has ended.
    val currentLifetime = editor.crumbLifetime
    if (currentLifetime == null || currentLifetime.isNotAlive) {
      // Tying the lifetime to the disposable ends the session and crumbs subscriptions when the
      // breadcrumb owner is disposed.
      val lifetime = disposable.createLifetime()
      editor.crumbLifetime = lifetime
      editor.textControlModel?.getCrumbsSession()?.advise(lifetime) { session ->
        if (session == null) {
          // A cleared session still triggers a refresh; computeCrumbs then finds no session,
          // returns an empty list and requests one for the caret.
          changesHandler.run()
        }
        else {
          session.crumbs.advise(lifetime) {
            logger.trace("received crumbs update for ${session.offset} offset")
            changesHandler.run()
          }
        }
      }
    }
  }

  /**
   * Yields true only when the first text editor's model reports crumbs as available; no text
   * editor, no model or an unset value all give false.
   */
  override fun handlesFile(virtualFile: VirtualFile): Boolean {
    return FileEditorManager.getInstance(project).getEditors(virtualFile)
      .firstOrNull { it is TextEditor }
      ?.let { (it as TextEditor).editor }
      ?.textControlModel?.getAreCrumbsAvailable()?.valueOrNull == true
  }

  override fun computeCrumbs(virtualFile: VirtualFile, document: Document, offset: Int, forcedShown: Boolean?): Iterable<Crumb> {
    val editor = FileEditorManager.getInstance(project).getEditors(virtualFile)
                   .firstOrNull { it is TextEditor }
                   ?.let { (it as TextEditor).editor } ?: return emptyList()
    // The session tracks a single offset, so only the caret offset is served and any other offset
    // gets an empty list.
    if (offset != editor.caretModel.offset) {
      logger.info("trying to compute breadcrumbs not for current offset")
      return emptyList()
    }
    val session = editor.textControlModel?.getCrumbsSession()?.value
    // Crumbs of the current session are returned even if they belong to an older offset. Example:
    // session at 10, caret moves to 25: crumbs for 10 are shown, CrumbSession(25, 0) is set, and
    // when its crumbs arrive the handler reruns and computeCrumbs returns them without requesting
    // again.
    val prevCrumbs = session?.crumbs?.valueOrNull?.map {
      RdCrumb(it, it.icon?.toIdeaIcon(project), project)
    } ?: emptyList()
    if (session == null || session.offset != offset) {
      val caretAdviseLifetime = editor.crumbLifetime
      // A missing lifetime means watchForChanges has not run for this editor.
      if (caretAdviseLifetime == null) {
        logger.info("no crumbLifetime for current editor so no-one to watchForChanges, no point in requesting them from host")
        return emptyList()
      }
      // Request crumbs for the new offset; the update arrives through the session advised in watchForChanges
      caretAdviseLifetime.launchOnUi {
        editor.textControlModel?.getCrumbsSession()?.set(
          CrumbSession(offset, 0)
        )
      }
    }
    return prevCrumbs
  }

  override fun requiresProvider(): Boolean = false

  /**
   * For each bound editor, crumb availability is watched for the binding's lifetime and every
   * change rebuilds the breadcrumb component using the current above or below setting.
   */
  class MyTextControlListener : FrontendTextControlHostListener {
    override fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {
      val project = editor.project ?: return
      editorModel.getAreCrumbsAvailable()?.advise(lifetime) {
        val fem = FileEditorManager.getInstance(project)
        // Editors without a virtual file are skipped for that change.
        val vFile = editor.virtualFile ?: return@advise
        logger.trace("calling reinitBreadcrumbComponent for $textControlId")
        val textEditor = TextEditorProvider.getInstance().getTextEditor(editor)
        reinitBreadcrumbComponent(textEditor, fem, vFile, EditorSettingsExternalizable.getInstance().isBreadcrumbsAbove)
      }
    }
  }

  class RdCrumb(private val crumbModel: CrumbModel,
                private val icon: Icon?,
                private val project: Project) : NavigatableCrumb {
    override fun navigate(editor: Editor, withSelection: Boolean) {
      val navigate = crumbModel.navigate
      // Navigation runs under the editor's crumb lifetime when present, falling back to the
      // project lifetime.
      val lifetime = editor.crumbLifetime ?: project.getLifetime()
      navigate.start(lifetime, withSelection)
    }

    override fun getHighlightRange(): TextRange? {
      val textRange = crumbModel.textRange
      // A missing model range means the crumb has no highlight.
      return if (textRange != null) TextRange(textRange.startOffset, textRange.endOffset) else null
    }

    override fun getText(): String = crumbModel.text

    override fun getTooltip(): String? = crumbModel.tooltip

    override fun getIcon(): Icon? = icon

    override fun getContextActions(): MutableList<Action?> {
      // One Swing action is built per model action, labelled with its name.
      return crumbModel.actions.map { action ->
        object : AbstractAction(action.name) {
          override fun actionPerformed(e: ActionEvent?) {
            // A null event is ignored; otherwise its id, command and modifiers are forwarded under
            // the project lifetime.
            if (e != null) {
              action.actionExecute.start(project.getLifetime(), CrumbActionEvent(e.id, e.actionCommand, 0, e.modifiers))
            }
          }
        }
      }.toMutableList()
    }

  }
}

// Lifetime of the crumbs subscription attached to an editor
private var Editor.crumbLifetime by userData<Lifetime?>()
