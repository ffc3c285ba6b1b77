// Stand-in for the host platform's segment: a range of offsets of a text.
package com.intellij.openapi.util

interface Segment {
  val startOffset: Int
  val endOffset: Int
}
