/*
 * Links an editor composite from before migration to the startup tab that replaces it. The
 * replacement composite and its current-tab flag are read from that tab.
 */
package com.jetbrains.thinclient.fileEditors

import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.TabToOpenOnStartup

internal class NewTabMapping(val oldComposite: EditorComposite, val tabToOpen: TabToOpenOnStartup) {
  val newComposite: EditorComposite get() = tabToOpen.composite

  val isCurrentTab: Boolean get() = tabToOpen.isCurrentTab
}
