package com.jetbrains.thinclient.ui

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.ide.model.EditorComponentId
import com.jetbrains.rd.ui.ComponentIdOwner
import com.jetbrains.rdclient.document.textControlId

/*
 * Forwards an [EditorComponentId] built from the editor's text control id instead of the editor component itself.
 */
class EditorComponentIdOwner : ComponentIdOwner {
  /**
   * Returns null when the data context has no editor or the editor has no text control id.
   */
  override fun createComponentId(dataContext: DataContext): ComponentId? =
    dataContext.getData(PlatformDataKeys.EDITOR)?.textControlId?.let { EditorComponentId(it) }
}
