/*
 * Bridges rd serialization into kotlinx for RdFileId, using the polymorphic path. writePolymorphic
 * stores the value with its concrete subtype, and readPolymorphic restores it using the abstract
 * RdFileId declaration passed in. The bytes travel as a Blob, and the descriptor is
 * BlobSerializer's.
 */
package com.jetbrains.thinclient.fs

import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities
import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal class RdFileIdKSerializer(private val abstractDeclaration:  IAbstractDeclaration<RdFileId>) : KSerializer<RdFileId> {

  private val serializer = BlobSerializer
  /**
   * One context per instance, built from the IDE root marshallers and stable identities, serves
   * both directions. A value is therefore read with the same serializers it was written with.
   */
  private val context = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)

  override val descriptor: SerialDescriptor = serializer.descriptor

  override fun deserialize(decoder: Decoder): RdFileId {
    val blob = serializer.deserialize(decoder)
    val byteBuffer = UnsafeBuffer(blob.bytes)
    return context.serializers.readPolymorphic(context, byteBuffer, abstractDeclaration)
  }

  override fun serialize(encoder: Encoder, value: RdFileId) {
    val byteBuffer = UnsafeBuffer(ByteArray(20))
    context.serializers.writePolymorphic(context, byteBuffer, value)
    val array = byteBuffer.array
    serializer.serialize(encoder, Blob(array))
  }

  override fun toString(): String {
    return "KSerializer<${RdFileId::class.simpleName}>"
  }
}
