/*
 * Exposes a fixed byte array as read-only CEF post data made of one bytes element, and every
 * mutating method throws UnsupportedOperationException.
 */
package com.jetbrains.rdserver.cef

import org.cef.network.CefPostData
import org.cef.network.CefPostDataElement
import java.util.Vector

internal class BackendCefPostData(private val data: ByteArray) : CefPostData() {
  override fun dispose() {
  }

  override fun isReadOnly(): Boolean {
    return true
  }

  override fun getElementCount(): Int {
    return 1
  }

  /**
   * Each call appends a new element wrapper, so filling the same vector twice gives two elements.
   */
  override fun getElements(elements: Vector<CefPostDataElement>) {
    elements.addElement(BackendCefPostDataElement(data))
  }

  override fun removeElement(element: CefPostDataElement?): Boolean {
    throw UnsupportedOperationException()
  }

  override fun addElement(element: CefPostDataElement?): Boolean {
    throw UnsupportedOperationException()
  }

  override fun removeElements() {
    throw UnsupportedOperationException()
  }
}
