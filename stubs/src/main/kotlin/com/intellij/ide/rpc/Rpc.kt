// Stand-in for the host platform's RPC values of UI types: the descriptor registers a serializer per
// type (extension point "com.intellij.rpc.customTypeRpcSerializer"); a value of that type that comes
// over RPC is read through the serializer registered for it.
package com.intellij.ide.rpc

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import fleet.openmap.SerializedValue
import java.awt.Component
import kotlin.reflect.KClass

abstract class CustomTypeRpcSerializer<T : Any>(val type: KClass<T>) {
  abstract fun serialize(value: T): SerializedValue?
  abstract fun deserialize(serializedValue: SerializedValue): T?

  companion object {
    private val serializers = ExtensionPointName<CustomTypeRpcSerializer<*>>("com.intellij.rpc.customTypeRpcSerializer")

    /** The value in the form it goes over RPC, from the first serializer of its type that gives one. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> serializeToRpc(type: KClass<T>, value: T): SerializedValue? =
      serializers.extensionList.filter { it.type == type }.firstNotNullOfOrNull { (it as CustomTypeRpcSerializer<T>).serialize(value) }

    /** The value that came over RPC, read by the serializer for its type; null when none can. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> deserializeFromRpc(type: KClass<T>, value: SerializedValue): T? =
      serializers.extensionList.firstOrNull { it.type == type }?.deserialize(value) as T?
  }
}

/** A component that came over RPC, and what disposes it. */
class ComponentWithDisposable(val component: Component, val disposable: Disposable)
