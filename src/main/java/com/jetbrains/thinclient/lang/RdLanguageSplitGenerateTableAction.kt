/*
 * Turns an exported CSV table of extension points into Kotlin CsvRow(...) source lines and shows
 * them in a dialog. The action asks for one .csv file, readCsv parses each data row through
 * parseEPName and parseWhereItRuns, exportCsvToKotlin renders the rows, and GeneratedCodeDialog
 * shows them in a read-only editor from RdInternalDialogUtils. Rows that cannot be parsed are
 * logged as warnings and skipped instead of failing the whole import.
 */
package com.jetbrains.thinclient.lang

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper
import java.nio.file.Path
import javax.swing.Action
import javax.swing.JComponent

private val logger = Logger.getInstance(RdLanguageSplitGenerateTableAction::class.java)

/**
 * Generates [RdLanguageSplitHelper.Companion.CsvRow]s from a [file], skipping the first three lines.
 *
 * @see exportCsvToKotlin
 */
internal fun readCsv(file: Path): List<RdLanguageSplitHelper.Companion.CsvRow> {
  // useLines closes the file once the block returns, so toList must run inside it. Columns are
  // order, EP name, interface name and where it runs; extra columns are ignored.
  return file.toFile().useLines { lines ->
    lines
      .drop(3)
      .filter { it.isNotBlank() }
      .mapNotNull { line ->
        val rowData = line.split(",").map { it.trim() }

        if (rowData.size < 4) {
          logger.warn("Not enough columns in line: $line")
          return@mapNotNull null
        }

        // A non-numeric order becomes null instead of dropping the row.
        val order = rowData[0].toIntOrNull()
        val epName = parseEPName(rowData[1], rowData[2], line) ?: return@mapNotNull null
        val whereItRuns = parseWhereItRuns(rowData[3], line) ?: return@mapNotNull null

        RdLanguageSplitHelper.Companion.CsvRow(order, epName, whereItRuns)
      }.toList()
  }
}

/**
 * Return an object representing the "Where it runs" column or `null` if it wasn't possible to parse the column.
 */
private fun parseWhereItRuns(rawString: String, rawOriginalLine: String): RdLanguageSplitHelper.Companion.WhereItRuns? {
  // Substring checks run in order, so order matters: "fe or be" contains "fe" and would become FE
  // if tested later. Matching is case-sensitive, so "Common" matches nothing and the row is
  // skipped.
  return when {
    rawString.contains("common") -> RdLanguageSplitHelper.Companion.WhereItRuns.COMMON
    rawString.contains("fe or be") -> RdLanguageSplitHelper.Companion.WhereItRuns.FE_OR_BE
    rawString.contains("fe") || rawString.contains("frontend") -> RdLanguageSplitHelper.Companion.WhereItRuns.FE
    rawString.contains("be") || rawString.contains("backend") -> RdLanguageSplitHelper.Companion.WhereItRuns.BE
    else -> {
      logger.warn("Unknown \"where it runs\" format: '$rawString' for the line: '$rawOriginalLine'")
      return null
    }
  }
}

/**
 * Return an object representing the "EP Name" column or `null` if it wasn't possible to parse the column.
 */
private fun parseEPName(rawString: String,
                        interfaceName: String,
                        rawOriginalLine: String): RdLanguageSplitHelper.Companion.EPNameUnion? {

  // Text with com.intellij or at least two dots counts as a qualified EP name: "a.b.c" becomes
  // EPName, while "a.b" falls through to the keyword checks, where "implementation" is tested
  // before "topic".
  return if (
    rawString.contains("com.intellij") ||
    rawString.count { it == '.' } >= 2) {
    RdLanguageSplitHelper.Companion.EPNameUnion.EPName(rawString, interfaceName)
  }
  else if (rawString.contains("implementation")) {
    RdLanguageSplitHelper.Companion.EPNameUnion.ImplementationsOf(interfaceName)
  }
  else if (rawString.contains("topic")) {
    RdLanguageSplitHelper.Companion.EPNameUnion.Topic(interfaceName)
  }
  else {
    logger.warn("Unknown EP name format: '$rawString' for the line: '$rawOriginalLine'")
    null
  }
}

/**
 * Converts [rows] into lines of Kotlin code.
 *
 * @see readCsv
 */
internal fun exportCsvToKotlin(rows: List<RdLanguageSplitHelper.Companion.CsvRow>): List<String> {
  // Each row becomes one line ending in a comma, e.g. CsvRow(3,
  // EPNameUnion.EPName("com.intellij.x", "Foo"), WhereItRuns.FE), and a null order prints as null.
  return rows.map { row ->
    val (order, epName, whereItRuns) = row

    val exportEpName = when (epName) {
      is RdLanguageSplitHelper.Companion.EPNameUnion.EPName -> "EPNameUnion.EPName(\"${epName.name}\", \"${epName.interfaceName}\")"
      is RdLanguageSplitHelper.Companion.EPNameUnion.ImplementationsOf -> "EPNameUnion.ImplementationsOf(\"${epName.interfaceName}\")"
      is RdLanguageSplitHelper.Companion.EPNameUnion.Topic -> "EPNameUnion.Topic(\"${epName.topicName}\")"
    }

    // This when has no else branch, so adding a WhereItRuns value will not compile until it is
    // handled here.
    val exportWhereItRuns = when (whereItRuns) {
      RdLanguageSplitHelper.Companion.WhereItRuns.COMMON -> "WhereItRuns.COMMON"
      RdLanguageSplitHelper.Companion.WhereItRuns.FE -> "WhereItRuns.FE"
      RdLanguageSplitHelper.Companion.WhereItRuns.BE -> "WhereItRuns.BE"
      RdLanguageSplitHelper.Companion.WhereItRuns.FE_OR_BE -> "WhereItRuns.FE_OR_BE"
    }

    "CsvRow($order, $exportEpName, $exportWhereItRuns),"
  }
}

class RdLanguageSplitGenerateTableAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // Always enabled and visible; a missing project is handled in actionPerformed.
    e.presentation.isEnabledAndVisible = true
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without a project in the event, the action does nothing.
    val project = e.getData(CommonDataKeys.PROJECT) ?: return
    val fileChooserDescriptor = FileChooserDescriptorFactory.singleFile()
      .withTitle("Choose CSV File")
      .withDescription("Choose an exported CSV file from Local Editor UX table")
      .withExtensionFilter("CSV files", "csv")
    val fileChooser = FileChooserFactory.getInstance().createFileChooser(fileChooserDescriptor, project, null)
    // Cancelling the chooser yields an empty list and ends the action.
    val toSelect = fileChooser.choose(project).firstOrNull() ?: return
    val nioFile = toSelect.toNioPath() ?: return
    // Parsing runs on the calling thread before the dialog opens.
    val csvTable = readCsv(nioFile)
    val exportedLines = exportCsvToKotlin(csvTable)
    GeneratedCodeDialog(project, exportedLines).show()
  }

  /**
   * The false argument is canBeParent.
   */
  private class GeneratedCodeDialog(private val project: Project, private val lines: List<String>) : DialogWrapper(project, false) {

    init {
      title = "Generated Table Code"
      // DialogWrapper.init() builds the UI by calling createCenterPanel, so it runs in the init
      // block, after project and lines are set.
      init()
    }

    override fun createCenterPanel(): JComponent {
      val dialogPanel = panel {
        createCenterPanel(this)
      }
      return JBScrollPane(dialogPanel)
    }

    override fun createActions(): Array<Action> {
      // Only OK is offered, with no Cancel button.
      return arrayOf(okAction)
    }

    /**
     * Overload taking a Panel, separate from the override above; it puts the editor's component in
     * a single row.
     */
    private fun createCenterPanel(panel: Panel) = with(panel) {
      row {
        val editor = RdInternalDialogUtils.buildEditor(project) {
          for (line in lines) {
            append(line).append('\n')
          }

          // Drops the trailing newline added after the last line. With an empty list there is
          // nothing to drop.
          if (lines.isNotEmpty()) deleteCharAt(lastIndex)
        }
        cell(editor.component)
      }
    }
  }
}
