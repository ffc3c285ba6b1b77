/*
 * Singleton kotlinx serializer for RdFileId. It passes every call to one RdFileIdKSerializer built
 * around the RdFileId companion, which gives the RPC serializers a fixed object to hand over.
 */
package com.jetbrains.thinclient.fs

import com.jetbrains.rd.ide.model.RdFileId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object FrontendRdFileIdSerializer : KSerializer<RdFileId> {

  private val delegate = RdFileIdKSerializer(RdFileId.Companion)

  override val descriptor: SerialDescriptor
    get() = delegate.descriptor

  override fun serialize(encoder: Encoder, value: RdFileId) {
    delegate.serialize(encoder, value)
  }

  override fun deserialize(decoder: Decoder): RdFileId =
    delegate.deserialize(decoder)
}
