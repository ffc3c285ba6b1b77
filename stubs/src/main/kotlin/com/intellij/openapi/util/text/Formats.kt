// Stand-in for the host platform's number formats.
package com.intellij.openapi.util.text

object Formats {
  private val units = listOf("B", "KB", "MB", "GB", "TB")

  /** A byte count in the largest unit that keeps it at 1 or more, with up to two decimals: 1536 is "1.5 KB". */
  @JvmStatic
  fun formatFileSize(fileSize: Long): String {
    var value = fileSize.toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
      value /= 1024
      unit++
    }
    val number = if (unit == 0) fileSize.toString() else "%.2f".format(java.util.Locale.ROOT, value).trimEnd('0').trimEnd('.')
    return "$number ${units[unit]}"
  }
}
