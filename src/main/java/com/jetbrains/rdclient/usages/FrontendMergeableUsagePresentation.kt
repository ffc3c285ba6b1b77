/*
 * Builds the display text for a mergeable usage: a gray italic "(line: column) " prefix, then the
 * usage text split into alternating regular and bold chunks. The control points are 0, the text
 * length, and the occurrence start and end offsets of this model and of each merged model with the
 * same text, sorted. Each adjacent pair of points becomes one chunk. For example, one occurrence
 * at 4..7 in a 12-character text gives the points 0, 4, 7, 12, which yield regular, bold and
 * regular chunks.
 */
package com.jetbrains.rdclient.usages

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.usages.TextChunk
import com.intellij.usages.UsagePresentation
import com.jetbrains.rd.ide.model.RdMergeableUsage
import com.jetbrains.rd.ui.icons.fromModel
import javax.swing.Icon

class FrontendMergeableUsagePresentation(
  val model: RdMergeableUsage,
  private val mergedUsages: ArrayList<FrontendMergeableUsage>
) : UsagePresentation {

  override fun getText(): Array<TextChunk> = validText

  override fun getPlainText(): String = model.text

  override fun getTooltipText(): String = model.text

  override fun getIcon(): Icon? = model.icon?.fromModel()

  private val validText: Array<TextChunk> get() = createChunks(createControlPoints())
  private val invalidText: Array<TextChunk> get() = arrayOf(TextChunk(errorStyle, "INVALID"))

  private fun createChunks(points: List<Int>): Array<TextChunk> = buildList {
    add(createPositionChunk())
    addAll((0..points.size - 2).map { createChunk(points, it) })
  }.toTypedArray()

  private fun createChunk(points: List<Int>, i: Int): TextChunk =
    TextChunk(getChunkStyle(i), getChunkText(points, i))

  private fun getChunkStyle(i: Int): TextAttributes =
    if (i % 2 == 0) regularStyle else boldStyle

  private fun getChunkText(points: List<Int>, i: Int): String {
    // An out-of-range point is logged and produces an empty chunk instead of throwing.
    if (points[i] > model.text.length) {
      logger<FrontendMergeableUsagePresentation>().error("Start Index $i: ${points[i]} > ${model.text.length}. Text: ${model.text}")
      return ""
    }

    if (points[i + 1] > model.text.length) {
      logger<FrontendMergeableUsagePresentation>().error("End Index ${i + 1}: ${points[i + 1]} > ${model.text.length}. Text: ${model.text}")
      return ""
    }

    val chunkText = model.text.substring(points[i], points[i + 1])

    // Only the first chunk loses its leading whitespace, which drops indentation while later
    // chunks keep their spacing.
    return if (i == 0) chunkText.trimStart() else chunkText
  }

  private fun createControlPoints(): List<Int> = buildList {
    addAll(listOf(0, model.text.length))

    for (usage in getAllModels()) {
      if (usage === model || usage.text == model.text) {
        add(usage.position.occurrenceRangeStartOffset)
        add(usage.position.occurrenceRangeEndOffset)
      }
    }
  }.sorted()

  private fun getAllModels() = listOf(model).union(mergedUsages.map { it.model })

  private fun createPositionChunk(): TextChunk = TextChunk(hintStyle, "($line: $column) ")

  /**
   * Line and column are shown one-based. The column comes from the model's merged column over all
   * merged models.
   */
  private val line: Int get() = model.position.line + 1

  private val column: Int get() = model.getMergedColumn(mergedUsages.map { it.model }) + 1
}
