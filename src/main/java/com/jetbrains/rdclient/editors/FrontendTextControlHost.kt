package com.jetbrains.rdclient.editors

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.client.getFrontendSessions

private const val ASYNC_FILE_COMPOSITE_LOADING_KEY = "rdclient.frontend.async.editor.composite.load"

internal val logger = logger<FrontendTextControlHost>()

/**
 * Throws IllegalStateException when no frontend session holds this editor.
 */
fun TextControlId.toEditor(): Editor = toEditorOrNull() ?: error("Editor with id $this not found")

/**
 * Checks sessions in order and returns the first editor found, or null with a warning.
 */
fun TextControlId.toEditorOrNull(): Editor? {
  return getFrontendSessions(application)
    .asSequence()
    .mapNotNull { appSession ->
      val editorHost = FrontendTextControlHost.getInstance(appSession)
      // A recently closed id counts as not found for this session, so a stale editor is never
      // returned.
      if (editorHost.isRecentlyClosed(this)) {
        logger.warn("Editor $this was recently closed")
        null
      }
      else {
        editorHost.getEditor(this)
      }
    }
    .firstOrNull()
    .also {
      if (it == null) {
        logger.warn("Failed to find an editor for: $this")
      }
    }
}
