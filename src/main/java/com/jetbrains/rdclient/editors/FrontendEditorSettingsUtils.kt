/*
 * Copies editor settings published in a protocol model into a local editor for as long as a
 * lifetime lasts. Each key is matched by name to a state property, decoded from its string form,
 * and written back.
 */
package com.jetbrains.rdclient.editors

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.impl.SettingsImpl
import com.intellij.openapi.editor.state.StateProperty
import com.intellij.openapi.editor.state.TransferableProperty
import com.jetbrains.rd.ide.model.EditorSettingsModel
import com.jetbrains.rd.util.lifetime.Lifetime

private val LOG = Logger.getInstance("#com.jetbrains.rdclient.editors.FrontendEditorSettingsUtilsKt")

fun startSyncEditorSettingsFromModel(from: EditorSettingsModel, to: EditorSettings, lifetime: Lifetime) {
  // Only SettingsImpl exposes state properties, so any other settings implementation is left
  // untouched.
  if (to !is SettingsImpl) return
  from.properties.view(lifetime) { _, k, v ->
    val state = to.state
    // Unknown keys, non-transferable properties and values that decode to null are skipped.
    val property = state.__getProperties().find { it.name == k } ?: return@view
    if (property !is TransferableProperty<*>) {
      return@view
    }
    try {
      val value = property.decodeFromString(v) ?: return@view
      when {
        property.name == "tabSize" -> to.setTabSize(value as Int)
        // Properties are matched by name at runtime, so the value type is only known dynamically
        else -> {
          @Suppress("UNCHECKED_CAST")
          (property as StateProperty<Any?>).setValue(state, value)
        }
      }
    }
    catch (e: Exception) {
      // A failing decode or cast is logged and drops only that entry.
      LOG.error(e)
    }
  }
}
