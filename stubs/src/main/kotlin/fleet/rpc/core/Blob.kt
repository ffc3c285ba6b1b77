// Stand-in for the RPC library's opaque byte blobs and their serializer.
package fleet.rpc.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class Blob(val bytes: ByteArray)

object BlobSerializer : KSerializer<Blob> {
  private val bytes = ByteArraySerializer()
  override val descriptor: SerialDescriptor get() = bytes.descriptor
  override fun serialize(encoder: Encoder, value: Blob) = bytes.serialize(encoder, value.bytes)
  override fun deserialize(decoder: Decoder): Blob = Blob(bytes.deserialize(decoder))
}
