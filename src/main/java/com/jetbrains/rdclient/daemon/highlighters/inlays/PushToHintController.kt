/*
 * Ties one editor's push-to-hint mode to its inlay hints. attach watches the
 * PushToHintSettingsService mode for this editor. On each change it logs the new state, refreshes
 * all toolbars, and then shows or hides the push-to-show hints through the adapter.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect

internal class PushToHintController(
  private val editor: EditorImpl,
  private val inlayModelAdapter: FrontendInlayModelAdapter,
) {
  fun attach(editorLifetime: Lifetime) {
    // Editors without a project are not watched at all.
    val project = editor.project ?: return

    // The watch stops as soon as either the project lifetime or the editor lifetime ends.
    val lifetime = project.lifetime.intersect(editorLifetime)
    val service = PushToHintSettingsService.getInstance(project)
    service.watchMode(editor, lifetime) { enabled ->
                                           PushToHintUsagesCollector.logStateChange(project, enabled)
                                           ActionToolbarImpl.updateAllToolbarsImmediately(false)
                                           if (enabled) {
                                             inlayModelAdapter.showPushToShowHints()
                                           }
                                           else {
                                             inlayModelAdapter.hidePushToShowHints()
                                           }
                                         }
  }
}
