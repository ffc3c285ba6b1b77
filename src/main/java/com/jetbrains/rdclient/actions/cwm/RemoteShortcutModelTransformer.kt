/*
 * Turns a protocol ShortcutModel into an IDE Shortcut through registered extensions; the companion
 * function is the usual entry point.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.ShortcutModel

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface RemoteShortcutModelTransformer {
  fun tryTransformFrom(model: ShortcutModel): Shortcut?

  companion object {

    fun tryTransformFrom(model: ShortcutModel): Shortcut? {
      // Extensions are asked in extension-list order; the first non-null result wins, and null
      // means no extension matched.
      EP_NAME.extensionList.forEach {
        val shortcut = it.tryTransformFrom(model)
        if (shortcut != null) {
          return shortcut
        }
      }

      return null
    }

    private val EP_NAME = ExtensionPointName.create<RemoteShortcutModelTransformer>("com.intellij.rdclient.actions.remoteShortcutModelTransformer")
  }
}
