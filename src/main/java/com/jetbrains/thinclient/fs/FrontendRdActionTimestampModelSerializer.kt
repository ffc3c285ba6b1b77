/*
 * Singleton kotlinx serializer for ActionTimestampSetModel. It passes the descriptor, encoding and
 * decoding to one RdActionTimestampModelKSerializer that uses the model's companion as its
 * marshaller, so callers can name a fixed object wherever a serializer instance is expected.
 */
package com.jetbrains.thinclient.fs

import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object FrontendRdActionTimestampModelSerializer : KSerializer<ActionTimestampSetModel> {

  private val delegate = RdActionTimestampModelKSerializer(ActionTimestampSetModel)

  override val descriptor: SerialDescriptor
    get() = delegate.descriptor

  override fun serialize(encoder: Encoder, value: ActionTimestampSetModel) {
    delegate.serialize(encoder, value)
  }

  override fun deserialize(decoder: Decoder): ActionTimestampSetModel =
    delegate.deserialize(decoder)
}
