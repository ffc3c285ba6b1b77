// Stand-in for the protocol library's serialization: the buffers, marshallers and serializers that
// turn model values into bytes and back. Both sides share the model objects in one process, so a
// value is written polymorphically as the number under which this process keeps it (equal values
// share a number), and read back as that same object.
package com.jetbrains.rd.framework

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** A growable byte buffer: writes append, reads advance from the start. */
abstract class AbstractBuffer {
  abstract fun writeByteArray(bytes: ByteArray)
  abstract fun readByteArray(): ByteArray
}

class UnsafeBuffer(initial: ByteArray) : AbstractBuffer() {
  private var bytes = initial
  private var writePosition = 0
  private var readPosition = 0

  /** The bytes written so far. */
  val array: ByteArray get() = if (writePosition == 0) bytes else bytes.copyOf(writePosition)

  override fun writeByteArray(bytes: ByteArray) {
    writeInt(bytes.size)
    ensureCapacity(bytes.size)
    bytes.copyInto(this.bytes, writePosition)
    writePosition += bytes.size
  }

  override fun readByteArray(): ByteArray {
    val size = readInt()
    return bytes.copyOfRange(readPosition, readPosition + size).also { readPosition += size }
  }

  private fun writeInt(value: Int) {
    ensureCapacity(4)
    for (shift in intArrayOf(24, 16, 8, 0)) bytes[writePosition++] = (value ushr shift).toByte()
  }

  private fun readInt(): Int = (0 until 4).fold(0) { value, _ -> (value shl 8) or (bytes[readPosition++].toInt() and 0xff) }

  private fun ensureCapacity(more: Int) {
    if (writePosition + more > bytes.size) bytes = bytes.copyOf(maxOf(bytes.size * 2, writePosition + more))
  }
}

/** The base type of a polymorphic value: reading gives a value of one of its subtypes. */
interface IAbstractDeclaration<T>

interface IMarshaller<T : Any> {
  fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T
  fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T)
}

/** The marshallers known to a protocol. */
interface MarshallersProvider

/** Identities of the model types, the same on both sides. */
interface IIdentities

interface ISerializers {
  fun <T : Any> writePolymorphic(ctx: SerializationCtx, stream: AbstractBuffer, value: T)
  fun <T> readPolymorphic(ctx: SerializationCtx, stream: AbstractBuffer, abstractDeclaration: IAbstractDeclaration<T>? = null): T
}

class Serializers(private val provider: MarshallersProvider) : ISerializers {
  override fun <T : Any> writePolymorphic(ctx: SerializationCtx, stream: AbstractBuffer, value: T) {
    // Writes a process-wide number for the object, never its type id and fields as rd does, so the
    // bytes read back only in this process.
    val handle = handles.computeIfAbsent(value) { next.incrementAndGet().also { values[it] = value } }
    stream.writeByteArray(ByteArray(4) { (handle ushr (24 - 8 * it)).toByte() })
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T> readPolymorphic(ctx: SerializationCtx, stream: AbstractBuffer, abstractDeclaration: IAbstractDeclaration<T>?): T {
    val handle = stream.readByteArray().fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xff) }
    return (values[handle] ?: error("No value was written under $handle")) as T
  }

  private companion object {
    val next = AtomicInteger()
    val handles = ConcurrentHashMap<Any, Int>()
    val values = ConcurrentHashMap<Int, Any>()
  }
}

class SerializationCtx(val serializers: ISerializers, val identities: IIdentities)

/** A marshaller for a model class whose values are written polymorphically. */
open class PolymorphicMarshaller<T : Any> : IMarshaller<T>, IAbstractDeclaration<T> {
  override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T = ctx.serializers.readPolymorphic(ctx, buffer, this)
  override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T) = ctx.serializers.writePolymorphic(ctx, buffer, value)
}
