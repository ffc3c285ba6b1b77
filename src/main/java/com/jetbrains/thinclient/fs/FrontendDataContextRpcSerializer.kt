/*
 * Sends a DataContext over RPC as an action timestamp model set built from that context and
 * encoded with FrontendRdActionTimestampModelSerializer. Only the sending direction works here:
 * deserialize returns null for any input, so a DataContext is never rebuilt on this side.
 */
package com.jetbrains.thinclient.fs

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import fleet.openmap.SerializedValue

internal class FrontendDataContextRpcSerializer: CustomTypeRpcSerializer<DataContext>(DataContext::class) {

  override fun serialize(value: DataContext): SerializedValue? {
    val actionTimestamps = ActionTimestampModelProvider.createTimestampModelSet(
      "UNDEFINED",
      value,
      true,
    )

    return SerializedValue.fromDeserializedValue(actionTimestamps, FrontendRdActionTimestampModelSerializer)
  }

  override fun deserialize(value: SerializedValue): DataContext? {
    // the DataContext is not deserialized on the frontend side
    return null
  }
}
