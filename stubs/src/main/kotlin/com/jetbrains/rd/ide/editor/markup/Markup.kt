// Stand-in for the protocol platform's marks on the frontend's highlighters of backend highlighter
// models (their properties, id and handler, kept in the highlighter's user data), the keys of the
// gutter mark models of a markup model, and the annotation of a text with tags of its highlighters.
package com.jetbrains.rd.ide.editor.markup

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Segment
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.rd.ide.model.GutterMarkActionModel
import com.jetbrains.rd.ide.model.GutterMarkDnDModel
import com.jetbrains.rd.ide.model.GutterMarkHoverModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.TooltipProviderModel

/** What a highlighter made from a backend model keeps of it: its properties, id and the handler that made it. */
class ExtendedBackendProperties(val properties: HighlighterProperties, val id: Long, val handler: Any)

private val EXTENDED_BACKEND_PROPERTIES = Key<ExtendedBackendProperties>("ExtendedBackendProperties")

fun RangeHighlighter.setExtendedBackendProperties(properties: ExtendedBackendProperties) = putUserData(EXTENDED_BACKEND_PROPERTIES, properties)

fun RangeHighlighter.getExtendedBackendProperties(): ExtendedBackendProperties? = getUserData(EXTENDED_BACKEND_PROPERTIES)

/** Null for a highlighter not made from a backend model. */
fun getBackendProperties(highlighter: RangeHighlighter): HighlighterProperties? = highlighter.getExtendedBackendProperties()?.properties

fun RangeHighlighter.getBackendId(): Long? = getExtendedBackendProperties()?.id

@JvmName("backendIdOf")
fun getBackendId(highlighter: RangeHighlighter): Long? = highlighter.getBackendId()

fun RangeHighlighter.getHandler(): Any? = getExtendedBackendProperties()?.handler

object GutterMarkProtocolExtensions {
  val GUTTER_MARK_ACTION_MODEL_KEY = Key<GutterMarkActionModel>("GUTTER_MARK_ACTION_MODEL_KEY")
  val GUTTER_MARK_HOVER_MODEL_KEY = Key<GutterMarkHoverModel>("GUTTER_MARK_HOVER_MODEL_KEY")
  val GUTTER_MARK_TOOLTIPS_KEY = Key<TooltipProviderModel>("GUTTER_MARK_TOOLTIPS_KEY")
  val GUTTER_MARK_DND_MODEL_KEY = Key<GutterMarkDnDModel>("GUTTER_MARK_DND_MODEL_KEY")
}

@Suppress("UNCHECKED_CAST")
private fun <T : MarkupModelExtension> RdMarkupModel.extension(key: Key<T>): T =
  extensions.firstOrNull { it.key == key.toString() } as T? ?: error("No markup model extension '$key'")

fun RdMarkupModel.getGutterMarkAction(): GutterMarkActionModel = extension(GutterMarkProtocolExtensions.GUTTER_MARK_ACTION_MODEL_KEY)

fun RdMarkupModel.getGutterMarkHoverModel(): GutterMarkHoverModel = extension(GutterMarkProtocolExtensions.GUTTER_MARK_HOVER_MODEL_KEY)

fun RdMarkupModel.getGutterMarkTooltipProviderModel(): TooltipProviderModel = extension(GutterMarkProtocolExtensions.GUTTER_MARK_TOOLTIPS_KEY)

fun RdMarkupModel.getGutterMarkDnDModel(): GutterMarkDnDModel = extension(GutterMarkProtocolExtensions.GUTTER_MARK_DND_MODEL_KEY)

object HighlighterTextAnnotator {
  /**
   * The text with a tag around each item's range: `<name>` ... `</name>`, or `<name text="...">` when
   * the item has additional text. Items without a name are left out; items of equal ranges nest in
   * the comparator's order.
   */
  fun <T : Segment> annotateWithTags(
    text: String,
    items: Iterable<T>,
    comparator: Comparator<in T>,
    getTagName: (T) -> String?,
    getAdditionalText: (T) -> String?,
  ): String {
    val tagged = items.mapNotNull { item -> getTagName(item)?.let { Triple(item, it, getAdditionalText(item)) } }.sortedWith { a, b -> comparator.compare(a.first, b.first) }
    val result = StringBuilder()
    val open = ArrayDeque<Pair<T, String>>()
    var position = 0
    fun closeUpTo(offset: Int) {
      while (open.isNotEmpty() && open.last().first.endOffset <= offset) {
        val (item, name) = open.removeLast()
        result.append(text, position, item.endOffset).append("</").append(name).append('>')
        position = item.endOffset
      }
    }
    for ((item, name, additional) in tagged) {
      closeUpTo(item.startOffset)
      result.append(text, position, item.startOffset)
      position = item.startOffset
      result.append('<').append(name)
      if (!additional.isNullOrEmpty()) result.append(" text=\"").append(additional).append('"')
      result.append('>')
      open.addLast(item to name)
    }
    closeUpTo(Int.MAX_VALUE)
    result.append(text, position, text.length)
    return result.toString()
  }
}
