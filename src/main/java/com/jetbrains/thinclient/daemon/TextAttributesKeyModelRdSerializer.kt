/*
 * Adapts an rd model type to kotlinx serialization. It writes the value into a byte buffer with
 * rd's polymorphic serializers and passes the bytes on as a Blob. Both directions share one
 * SerializationCtx built from IdeRootMarshallersProvider and StableIdentities. The given abstract
 * declaration guides reading the value back.
 */
package com.jetbrains.thinclient.daemon

import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities
import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Carries the rd model as a blob written with the rd polymorphic serializers.
internal class TextAttributesKeyModelRdSerializer(private val abstractDeclaration: IAbstractDeclaration<TextAttributesKeyModel>) : KSerializer<TextAttributesKeyModel> {
  private val serializer = BlobSerializer
  private val context = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)
  /**
   * Reusing the Blob descriptor makes the encoded shape exactly that of a Blob.
   */
  override val descriptor: SerialDescriptor = serializer.descriptor

  override fun deserialize(decoder: Decoder): TextAttributesKeyModel {
    val blob = serializer.deserialize(decoder)
    val byteBuffer = UnsafeBuffer(blob.bytes)
    // The bytes must come from serialize below, since the same context and polymorphic framing are
    // expected.
    return context.serializers.readPolymorphic(context, byteBuffer, abstractDeclaration)
  }

  override fun serialize(encoder: Encoder, value: TextAttributesKeyModel) {
    val byteBuffer = UnsafeBuffer(ByteArray(0x14))
    context.serializers.writePolymorphic(context, byteBuffer, value)
    val byteArray = byteBuffer.array
    serializer.serialize(encoder, Blob(byteArray))
  }

  override fun toString(): String {
    // Used for diagnostics only; it names the model type rather than the blob.
    return "KSerializer<${TextAttributesKeyModel::class.simpleName}>"
  }
}
