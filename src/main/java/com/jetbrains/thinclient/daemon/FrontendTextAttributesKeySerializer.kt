/*
 * Rebuilds TextAttributesKey values received over RPC by reading the model with
 * TextAttributesKeyModelSerializer and resolving it through TextAttributesRegistrationHost.
 */
package com.jetbrains.thinclient.daemon

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import fleet.openmap.SerializedValue

internal class FrontendTextAttributesKeySerializer : CustomTypeRpcSerializer<TextAttributesKey>(TextAttributesKey::class) {
  /**
   * Returning null means this side never writes such keys; it only reads them.
   */
  override fun serialize(value: TextAttributesKey): SerializedValue? = null

  override fun deserialize(serializedValue: SerializedValue): TextAttributesKey {
    return TextAttributesRegistrationHost.getInstance().getTextAttributesKey(serializedValue[TextAttributesKeyModelSerializer])
  }
}
