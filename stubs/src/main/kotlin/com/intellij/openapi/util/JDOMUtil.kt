// Stand-in for the host platform's XML helpers: an element written as text.
package com.intellij.openapi.util

import org.jdom.Element
import org.jdom.output.XMLOutputter

object JDOMUtil {
  @JvmStatic
  fun write(element: Element): String = XMLOutputter().outputString(element)

  /** The root element of the XML in the bytes. */
  @JvmStatic
  fun load(bytes: ByteArray): Element = org.jdom.input.SAXBuilder().build(bytes.inputStream()).rootElement
}
