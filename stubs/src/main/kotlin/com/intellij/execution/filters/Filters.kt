// Stand-in for the host platform's console filters: a filter finds hyperlinks and highlights in a
// console's output, line by line or (heavy filters) over a copy of a stretch of the output; console
// filter providers (extension point "com.intellij.consoleFilterProvider") give a project's defaults;
// a console builder makes a project's console with more filters.
package com.intellij.execution.filters

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.Consumer

interface HyperlinkInfo {
  fun navigate(project: Project)
  fun includeInOccurenceNavigation(): Boolean = true
}

interface Filter {
  fun applyFilter(line: String, entireLength: Int): Result?

  /** A stretch of the output, from start to end (exclusive), with its link and attributes. */
  open class ResultItem(
    val highlightStartOffset: Int,
    val highlightEndOffset: Int,
    val hyperlinkInfo: HyperlinkInfo?,
    val highlightAttributes: TextAttributes?,
  ) {
    override fun toString() = "ResultItem($highlightStartOffset, $highlightEndOffset, $hyperlinkInfo)"
  }

  open class Result(val resultItems: List<ResultItem>)
}

/** A filter whose heavy work runs apart from the line-by-line filtering. */
interface FilterMixin {
  fun shouldRunHeavy(): Boolean

  /** Finds the highlights of the fragment, whose text starts at startOffset of the output, and gives them to the consumer. */
  fun applyHeavyFilter(copiedFragment: Document, startOffset: Int, startLineNumber: Int, consumer: Consumer<in AdditionalHighlight>)

  /** Shown while the heavy filter works. */
  val updateMessage: String

  class AdditionalHighlight(val resultItems: List<Filter.ResultItem>)
}

interface ConsoleFilterProvider {
  fun getDefaultFilters(project: Project): Array<out Filter?>

  companion object {
    @JvmField
    val FILTER_PROVIDERS = ExtensionPointName<ConsoleFilterProvider>("com.intellij.consoleFilterProvider")
  }
}

class TextConsoleBuilder internal constructor(private val project: Project) {
  private val filters = mutableListOf<Filter>()

  fun filters(filters: List<Filter>) = apply { this.filters.addAll(filters) }

  val console: ConsoleView by lazy { ConsoleViewImpl(project, false).also { it.filters.addAll(filters) } }
}

class TextConsoleBuilderFactory private constructor() {
  fun createBuilder(project: Project): TextConsoleBuilder = TextConsoleBuilder(project)

  companion object {
    private val instance = TextConsoleBuilderFactory()

    @JvmStatic
    fun getInstance(): TextConsoleBuilderFactory = instance
  }
}
