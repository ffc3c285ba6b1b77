/*
 * A kotlinx serializer that carries an RdDocumentId as a byte blob. serialize writes the id as a
 * polymorphic rd value into a buffer, then hands the bytes to BlobSerializer. deserialize reads
 * the blob and decodes its bytes as a polymorphic value against the given declaration. The
 * descriptor is the blob's, so other serializers see only a blob.
 */
package com.jetbrains.thinclient.document

import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities
import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class RdDocumentIdKSerializer(@Suppress("SameParameterValue") private val abstractDeclaration: IAbstractDeclaration<RdDocumentId>) :
  KSerializer<RdDocumentId> {
  private val serializer = BlobSerializer
  /**
   * Built once per instance. Reads and writes share it, so the type identities that
   * writePolymorphic records are the ones readPolymorphic resolves.
   */
  private val context: SerializationCtx = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)
  override val descriptor: SerialDescriptor = serializer.descriptor

  override fun deserialize(decoder: Decoder): RdDocumentId {
    // The bytes are expected to hold the value that serialize wrote. The result is cast to
    // RdDocumentId, so any other decoded type throws ClassCastException.
    val byteArray = serializer.deserialize(decoder).bytes
    @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "UNREACHABLE_CODE")
    val readBuffer = UnsafeBuffer(byteArray)
    // The id is stored as a polymorphic rd value wrapped in a blob
    return context.serializers.readPolymorphic(context, readBuffer, abstractDeclaration) as RdDocumentId
  }

  override fun serialize(encoder: Encoder, value: RdDocumentId) {
    @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "UNREACHABLE_CODE")
    val writeBuffer = UnsafeBuffer(ByteArray(20))
    // The id is written as a polymorphic rd value wrapped in a blob
    context.serializers.writePolymorphic(context, writeBuffer, value)
    serializer.serialize(encoder, Blob(writeBuffer.array))
  }

  /**
   * Names the handled type, giving KSerializer<RdDocumentId>.
   */
  override fun toString() = "KSerializer<${RdDocumentId::class.simpleName}>"
}
