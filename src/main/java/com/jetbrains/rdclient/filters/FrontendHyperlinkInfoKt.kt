/*
 * Copies a hyperlink with its start and end moved by the same offset, keeping every other field.
 * The Kotlin asserts are checked only when JVM assertions are on.
 */
@file:JvmName("FrontendHyperlinkInfoKt")

package com.jetbrains.rdclient.filters

import com.jetbrains.rd.ide.model.FilterHyperlinkModel

fun FilterHyperlinkModel.shiftRight(offset: Int): FilterHyperlinkModel {
  val start1 = start + offset
  assert(start1 >= 0) { "start1 >= 0" }
  val end1 = end + offset
  assert(end1 >= 0) { "end1 >= 0" }

  return FilterHyperlinkModel(includeInOccurenceNavigation, textAttributesKey, id, properties, start1, end1)
}
