package com.jetbrains.thinclient.ui

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.ide.model.EditorComponentId
import com.jetbrains.rd.ui.ComponentIdProvider
import com.jetbrains.rdclient.editors.toEditorOrNull
import java.awt.Component

/**
 * Maps an EditorComponentId back to its Swing component by turning the text control id into an
 * editor and returning that editor's content component; other id types, or ids without an editor,
 * give null.
 */
class EditorComponentIdProvider : ComponentIdProvider<EditorComponentId> {
  override fun tryGetComponent(componentId: ComponentId, session: ClientAppSession, parentComponent: Component?): Component? =
    (componentId as? EditorComponentId)?.textControlId?.toEditorOrNull()?.contentComponent
}
