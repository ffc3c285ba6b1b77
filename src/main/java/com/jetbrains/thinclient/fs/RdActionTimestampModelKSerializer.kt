/*
 * Bridges rd marshalling into kotlinx serialization for ActionTimestampSetModel. Writing marshals
 * the model into a byte buffer and sends the bytes as a Blob through BlobSerializer. Reading takes
 * the blob back, and the marshaller reads the model from its bytes.
 */
package com.jetbrains.thinclient.fs

import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities
import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal class RdActionTimestampModelKSerializer(private val marshaller:  IMarshaller<ActionTimestampSetModel>) : KSerializer<ActionTimestampSetModel> {

  private val serializer = BlobSerializer
  /**
   * Built once per instance from the IDE root marshallers and stable identities, and shared by
   * reads and writes.
   */
  private val context = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)

  /**
   * Uses the blob's descriptor, so kotlinx treats the model as an opaque blob.
   */
  override val descriptor: SerialDescriptor = serializer.descriptor

  override fun deserialize(decoder: Decoder): ActionTimestampSetModel {
    val blob = serializer.deserialize(decoder)
    val byteBuffer = UnsafeBuffer(blob.bytes)
    return marshaller.read(context, byteBuffer)
  }

  override fun serialize(encoder: Encoder, value: ActionTimestampSetModel) {
    val byteBuffer = UnsafeBuffer(ByteArray(20))
    marshaller.write(context, byteBuffer, value)
    serializer.serialize(encoder, Blob(byteBuffer.array))
  }

  override fun toString(): String {
    return "KSerializer<${ActionTimestampSetModel::class.simpleName}>"
  }
}
