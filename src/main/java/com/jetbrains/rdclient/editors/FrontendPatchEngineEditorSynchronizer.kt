/*
 * Extends the patch-engine editor synchronizer so that init also copies settings and editor state
 * from the text control model into the local editor. Both copies are reactive map views bound to
 * the text control lifetime, so they stop when the text control closes. Plain state values arrive
 * as strings and are decoded by transferable properties. Values in the specific map arrive as
 * typed models and are converted to platform or Swing objects.
 */
package com.jetbrains.rdclient.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.state.StateProperty
import com.intellij.openapi.editor.state.TransferableProperty
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.editor.PatchEngineEditorSynchronizer
import com.jetbrains.rd.ide.model.BorderPropertyValueModel
import com.jetbrains.rd.ide.model.CharSequencePropertyValueModel
import com.jetbrains.rd.ide.model.ColorPropertyValueModel
import com.jetbrains.rd.ide.model.TextAttributesPropertyValueModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.platform.daemon.toTextAttributes
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.ui.bindableUi.views.utils.toSwingBorder

open class FrontendPatchEngineEditorSynchronizer(
  textControlLifetime: Lifetime,
  session: ClientAppSession,
  editor: Editor,
  editorId: TextControlId,
  editorModel: TextControlModel,
  documentSynchronizer: DocumentSynchronizer,
  engine: PatchEngine,
) : PatchEngineEditorSynchronizer(
  textControlLifetime,
  session,
  editor,
  editorId,
  editorModel,
  documentSynchronizer,
  engine,
) {
  override fun init() {
    super.init()
    // Settings are subscribed before editor state, and both run only after the base
    // initialization.
    startSyncEditorSettingsFromModel(editorModel.editorSettings, editor.settings, textControlLifetime)
    startSyncEditorStateFromModel(editorModel, editor, textControlLifetime)
  }

  private fun startSyncEditorStateFromModel(editorModel: TextControlModel, editor: Editor, lifetime: Lifetime) {
    // State properties are reachable only through EditorImpl, so other editors keep their own
    // state.
    if (editor !is EditorImpl) {
      return
    }
    val state = editor.state
    editorModel.editorStateProperties.view(lifetime) { _, k, v ->
      val property = state.__getProperties().find { it.name == k } ?: return@view
      if (property !is TransferableProperty<*>) return@view
      val value = property.decodeFromString(v) ?: return@view
      @Suppress("UNCHECKED_CAST")
      (property as StateProperty<Any?>).setValue(state, value)
    }
    editorModel.specificEditorStateProperties.view(lifetime) { _, k, v ->
      val property = state.__getProperties().find { it.name == k } ?: return@view
      // Text attributes, colors and borders are converted, and char sequences are used as they
      // are. A border that converts to null, or any other model type, is skipped rather than
      // applied.
      val newValue: Any = when (v) {
        is TextAttributesPropertyValueModel -> v.value.toTextAttributes()
        is CharSequencePropertyValueModel -> v.value
        is ColorPropertyValueModel -> v.value.toColor()
        is BorderPropertyValueModel -> v.value.toSwingBorder() ?: return@view
        else -> return@view
      }
      // The property is found by name at runtime, so the cast cannot check the value type.
      @Suppress("UNCHECKED_CAST")
      (property as StateProperty<Any?>).setValue(state, newValue)
    }
  }
}
