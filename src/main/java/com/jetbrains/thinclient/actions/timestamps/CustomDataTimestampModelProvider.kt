/*
 * Goes through every registered CustomDataContextSerializer extension and looks up the value under
 * that extension's key in the data context. Each value found is encoded as JSON, and all results
 * are bundled into one CustomDataTimestampModel.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.ide.CustomDataContextSerializer
import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.CustomDataSerialized
import com.jetbrains.rd.ide.model.CustomDataTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import kotlinx.serialization.json.Json

/**
 * Collects all data per data key registered via [CustomDataContextSerializer.EP_NAME]
 *
 * @see [DataContext.getData]
 */
private class CustomDataTimestampModelProvider : ActionTimestampModelProvider {

  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    // Keys with no data in the context are dropped by mapNotNull, and the order follows the
    // extension list.
    val encodedValues = CustomDataContextSerializer.EP_NAME.extensionList.mapNotNull { encode(it, dataContext) }
    // An empty list becomes null, so a context without any custom data produces no model.
    return encodedValues.takeIf { it.isNotEmpty() }?.let { CustomDataTimestampModel(it) }
  }

  private fun <T> encode(serializer: CustomDataContextSerializer<T>, dataContext: DataContext): CustomDataSerialized? {
    val key = serializer.key
    val data = dataContext.getData(key) ?: return null
    // Each value is encoded with its extension's own kotlinx serializer and then paired with the
    // key's name.
    val encodedValue = Json.encodeToString(serializer.serializer, data)
    return CustomDataSerialized(key.name, encodedValue)
  }

}
