/*
 * Creates editor composites only for protocol-backed files, choosing one of four opening paths. A
 * preloaded hint from a backend request selects the deferred or sync backend path. Without such a
 * hint, frontend-requested opening is deferred when async creation is allowed and synchronous
 * otherwise.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorCompositeProvider
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptionsHint
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.fileEditor.FileEntry
import com.intellij.util.ui.EDT
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.fileEditors.AsyncTabCreationVetoer
import com.jetbrains.thinclient.frontendAppSession

class FrontendEditorCompositeProvider : EditorCompositeProvider {
  override fun canOpenFile(file: VirtualFile): Boolean {
    // Any other file type is left to the other composite providers.
    return file is IProtocolVirtualFile
  }

  override fun createComposite(
    project: Project,
    file: VirtualFile,
    window: EditorWindow,
    fileEntry: FileEntry?,
    hint: FileEditorOpenOptionsHint?
  ): EditorComposite? {
    if (file !is IProtocolVirtualFile) {
      return null
    }

    frontendAppSession.protocol.scheduler.asRdDispatcher.repost()

    // The guard keeps the message string from being built when trace logging is off.
    if (LOG.isTraceEnabled) {
      LOG.trace(
        "[file] createComposite called. file.name=${file.name}, isEdt=${EDT.isCurrentThreadEdt()}, hint=${hint}, currentInTab=${fileEntry?.currentInTab}")
    }

    // Hints are checked first, so a backend-preloaded hint wins whatever the async setting is.
    return if (hint is FrontendPreloadedEditorCompositeHint) {
      openBackendRequestedCompositeDeferred(project = project, window = window, file = file, hint = hint)
    }
    else if (hint is SyncPreloadedEditorCompositeHint) {
      openBackendRequestedCompositeSync(project = project, window = window, file = file, hint = hint)
    }
    else if (isAsyncCreationAllowed()) {
      openFrontendRequestedCompositeDeferred(project = project, window = window, file = file)
    }
    else {
      openFrontendRequestedCompositeSync(project = project, window = window, file = file)
    }
  }

  private fun isAsyncCreationAllowed(): Boolean {
    // Both conditions must hold: no vetoer forbids async creation, and the registry flag, which
    // defaults to false, is on. For example, if the flag is on but one vetoer returns true, the
    // file opens synchronously.
    return AsyncTabCreationVetoer.EP.findFirstSafe { it.isAsyncTabCreationForbidden() == true } == null
           && Registry.`is`("rdclient.frontend.async.editor.composite.load", false) == true
  }
}
