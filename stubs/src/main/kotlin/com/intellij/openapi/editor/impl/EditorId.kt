// Stand-in for the host platform's editor ids: each editor the factory creates gets one, kept in its
// user data under KERNEL_EDITOR_ID_KEY.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.util.Key
import java.util.UUID

data class EditorId(val value: String) {
  fun serializeToString(): String = value

  companion object {
    fun create(): EditorId = EditorId(UUID.randomUUID().toString())

    fun deserializeFromString(value: String): EditorId = EditorId(value)
  }
}

val KERNEL_EDITOR_ID_KEY: Key<EditorId> = Key("KERNEL_EDITOR_ID_KEY")
