/*
 * Provides one ShortcutModel serializer object for kotlinx.serialization. It forwards the
 * descriptor, encoding and decoding to a ShortcutModelRdKSerializer built with the ShortcutModel
 * companion as its abstract declaration.
 */
package com.jetbrains.thinclient.actions

import com.jetbrains.rd.ide.model.ShortcutModel
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object ShortcutModelSerializer : KSerializer<ShortcutModel> {

  private val delegate: KSerializer<ShortcutModel> = ShortcutModelRdKSerializer(ShortcutModel)

  override fun deserialize(decoder: Decoder): ShortcutModel = delegate.deserialize(decoder)

  override val descriptor: SerialDescriptor get() = delegate.descriptor

  override fun serialize(encoder: Encoder, value: ShortcutModel) = delegate.serialize(encoder, value)
}
