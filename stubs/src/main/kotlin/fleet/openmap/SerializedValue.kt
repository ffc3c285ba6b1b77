// Stand-in for the RPC library's serialized values: a value in its serialized (JSON) form, read
// back with the serializer it was written with.
package fleet.openmap

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class SerializedValue private constructor(val json: JsonElement) {
  operator fun <T> get(serializer: KSerializer<T>): T = Json.decodeFromJsonElement(serializer, json)

  override fun equals(other: Any?) = other is SerializedValue && other.json == json
  override fun hashCode() = json.hashCode()
  override fun toString() = json.toString()

  companion object {
    fun <T> fromDeserializedValue(value: T, serializer: KSerializer<T>): SerializedValue =
      SerializedValue(Json.encodeToJsonElement(serializer, value))
  }
}
