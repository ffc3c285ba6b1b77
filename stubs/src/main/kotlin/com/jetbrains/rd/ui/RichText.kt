// Stand-in for the protocol UI's plain form of the backend's rich texts, and the split of a text at
// its first grey part (an item's name, then its location).
package com.jetbrains.rd.ui

import com.jetbrains.rd.ide.model.RgbColor
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ui.util.toText

fun toSimpleText(text: RichTextModel): String = text.toText()

@JvmName("toSimpleTextOf")
fun RichTextModel.toSimpleText(): String = toText()

/** A shade of grey (black and white included). */
val RgbColor.isGrayed: Boolean get() = red == green && green == blue

/** The text before the first grey part (neither black nor white), and the rest after it (trimmed), or null. */
fun RichTextModel.splitByGrayColor(): Pair<String, String?> {
  val index = parts.indexOfFirst { part ->
    part.foreground?.let { java.awt.Color(it.argb, true) }?.let { RgbColor(it.red, it.green, it.blue) }?.let { it.isGrayed && it.red in 1..254 } == true
  }
  if (index < 0) return toText() to null
  return parts.take(index).joinToString("") { it.text } to parts.drop(index).joinToString("") { it.text }.trim()
}
