/*
 * Reads Shortcut values from RPC data through ShortcutModelSerializer and converts them with
 * fromProtocol. serialize returns null for every shortcut, so this side only deserializes.
 */
package com.jetbrains.thinclient.actions

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.actionSystem.Shortcut
import com.jetbrains.rdclient.actions.cwm.fromProtocol
import fleet.openmap.SerializedValue

class FrontendShortcutSerializer : CustomTypeRpcSerializer<Shortcut>(Shortcut::class) {
  override fun serialize(value: Shortcut): SerializedValue? {
    return null
  }

  override fun deserialize(serializedValue: SerializedValue): Shortcut? {
    return serializedValue.get(ShortcutModelSerializer).fromProtocol()
  }
}
