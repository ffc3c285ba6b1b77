// Stand-in for the host platform's serializers of custom data-context values: each one writes the
// value of its key as JSON, so that the value can travel with an action (extension point
// "com.intellij.customDataContextSerializer").
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.serialization.KSerializer

interface CustomDataContextSerializer<T> {
  val key: DataKey<T>
  val serializer: KSerializer<T>

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<CustomDataContextSerializer<*>>("com.intellij.customDataContextSerializer")
  }
}
