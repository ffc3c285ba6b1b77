/*
 * Presents a byte array as a read-only CEF post data element of type bytes, and every setter
 * throws UnsupportedOperationException.
 */
package com.jetbrains.rdserver.cef

import org.cef.network.CefPostDataElement

internal class BackendCefPostDataElement(private val data: ByteArray) : CefPostDataElement() {
  override fun dispose() {
  }

  override fun isReadOnly(): Boolean {
    return true
  }

  override fun setToEmpty() {
    throw UnsupportedOperationException()
  }

  override fun setToFile(fileName: String?) {
    throw UnsupportedOperationException()
  }

  override fun setToBytes(size: Int, bytes: ByteArray?) {
    throw UnsupportedOperationException()
  }

  override fun getType(): Type {
    return Type.PDE_TYPE_BYTES
  }

  override fun getFile(): String? {
    return null
  }

  override fun getBytesCount(): Int {
    return data.size
  }

  /**
   * Copies a prefix from the start and returns its length; for example, size 10 with 4 stored
   * bytes copies and returns 4, and the target array must hold that many bytes or arraycopy
   * throws.
   */
  override fun getBytes(size: Int, bytes: ByteArray): Int {
    val toCopy = size.coerceAtMost(data.size)

    System.arraycopy(data, 0, bytes, 0, toCopy)

    return toCopy
  }
}
