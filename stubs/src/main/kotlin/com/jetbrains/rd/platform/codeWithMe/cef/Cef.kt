// Stand-in for the remote-development platform's conversions of browser request bodies and headers to the protocol model.
package com.jetbrains.rd.platform.codeWithMe.cef

import com.jetbrains.rd.ide.model.RdCefHeader
import org.cef.network.CefPostData
import org.cef.network.CefPostDataElement
import java.io.ByteArrayOutputStream
import java.util.Vector

private fun CefPostData.elements(): List<CefPostDataElement> = Vector<CefPostDataElement>().also { getElements(it) }

/** No body, or a body made of bytes only (no files). */
fun CefPostData?.isSupported(): Boolean = this == null || elements().all { it.type != CefPostDataElement.Type.PDE_TYPE_FILE }

/** The body's bytes, one element after the other; null without a body. */
fun CefPostData?.asByteArray(): ByteArray? {
  if (this == null) return null
  val bytes = ByteArrayOutputStream()
  for (element in elements()) {
    val data = ByteArray(element.bytesCount)
    bytes.write(data, 0, element.getBytes(data.size, data))
  }
  return bytes.toByteArray()
}

fun Map<String, String>.toModelHeaders(): List<RdCefHeader> = map { (name, value) -> RdCefHeader(name, value) }
