package com.jetbrains.thinclient.lang

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper
import java.nio.file.Path

private val logger = Logger.getInstance(RdLanguageSplitGenerateTableAction::class.java)

/**
 * Generates [RdLanguageSplitHelper.Companion.CsvRow]s from a [file], skipping the first three lines.
 *
 * @see exportCsvToKotlin
 */
internal fun readCsv(file: Path): List<RdLanguageSplitHelper.Companion.CsvRow> {
  // useLines closes the file when the block returns, so the sequence is materialised with toList
  // inside it.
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

        // A non-numeric order cell yields a null order rather than dropping the row.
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
  return when {
    // Order matters: the first matching substring wins, and a value such as "common" is tested
    // before any shorter keyword.
    rawString.contains("common") -> RdLanguageSplitHelper.Companion.WhereItRuns.COMMON
    // Checked before the plain "fe"/"be" tests, since "fe or be" contains both substrings and
    // would otherwise map to FE.
    rawString.contains("fe or be") -> RdLanguageSplitHelper.Companion.WhereItRuns.FE_OR_BE
    rawString.contains("fe") || rawString.contains("frontend") -> RdLanguageSplitHelper.Companion.WhereItRuns.FE
    // Substring matching: "be" also matches inside other words, so any cell containing those
    // letters and no earlier keyword maps to BE.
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

  // A value containing "com.intellij" or at least two dots, e.g. "a.b.c", is taken as a literal EP
  // name; this test runs before the keyword checks.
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
  return rows.map { row ->
    val (order, epName, whereItRuns) = row

    val exportEpName = when (epName) {
      is RdLanguageSplitHelper.Companion.EPNameUnion.EPName -> "EPNameUnion.EPName(\"${epName.name}\", \"${epName.interfaceName}\")"
      is RdLanguageSplitHelper.Companion.EPNameUnion.ImplementationsOf -> "EPNameUnion.ImplementationsOf(\"${epName.interfaceName}\")"
      is RdLanguageSplitHelper.Companion.EPNameUnion.Topic -> "EPNameUnion.Topic(\"${epName.topicName}\")"
    }

    val exportWhereItRuns = when (whereItRuns) {
      RdLanguageSplitHelper.Companion.WhereItRuns.COMMON -> "WhereItRuns.COMMON"
      RdLanguageSplitHelper.Companion.WhereItRuns.FE -> "WhereItRuns.FE"
      RdLanguageSplitHelper.Companion.WhereItRuns.BE -> "WhereItRuns.BE"
      RdLanguageSplitHelper.Companion.WhereItRuns.FE_OR_BE -> "WhereItRuns.FE_OR_BE"
    }

    "CsvRow($order, $exportEpName, $exportWhereItRuns),"
  }
}
