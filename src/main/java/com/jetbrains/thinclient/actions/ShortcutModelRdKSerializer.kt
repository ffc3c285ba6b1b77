/*
 * Adapts rd-framework polymorphic serialization of ShortcutModel to kotlinx.serialization by
 * carrying the rd-encoded bytes inside a Blob. Serializing writes the value into an UnsafeBuffer
 * through a context built from the IDE root marshallers and stable identities, then hands the
 * bytes to BlobSerializer. Deserializing reverses this: it reads the blob and decodes it
 * polymorphically against the given abstract declaration.
 */
package com.jetbrains.thinclient.actions

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IIdentities
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.MarshallersProvider
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.ide.model.ShortcutModel
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities
import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class ShortcutModelRdKSerializer(
  private val abstractDeclaration: IAbstractDeclaration<ShortcutModel>,
) : KSerializer<ShortcutModel> {
  private val serializer = BlobSerializer
  /**
   * Both directions share this context, so type ids written in serialize are resolved the same way
   * in deserialize.
   */
  private val context: SerializationCtx = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)
  /**
   * The encoded form is a Blob, so the descriptor is BlobSerializer's.
   */
  override val descriptor: SerialDescriptor = serializer.descriptor

  override fun deserialize(decoder: Decoder): ShortcutModel {
    val blob = serializer.deserialize(decoder)
    val byteBuffer = UnsafeBuffer(blob.bytes)
    // The concrete type recorded by writePolymorphic is resolved here with abstractDeclaration as
    // the base, and the untyped result is cast back.
    return context.serializers.readPolymorphic(
      context,
      byteBuffer,
      abstractDeclaration
    ) as ShortcutModel
  }

  override fun serialize(encoder: Encoder, value: ShortcutModel) {
    val byteBuffer = UnsafeBuffer(ByteArray(20))
    context.serializers.writePolymorphic(
      context,
      byteBuffer,
      value
    )
    val byteArray = byteBuffer.array
    serializer.serialize(encoder, Blob(byteArray))
  }

  override fun toString(): String = "KSerializer<${ShortcutModel::class.simpleName}>"
}
