/*
 * Dialog listing two latency lines, auto-popup and manual, read from the application service's
 * records each time the center panel is built.
 */
package com.jetbrains.thinclient.internal

import com.intellij.internal.performance.LatencyRecord
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

import javax.swing.JComponent

internal class ThinClientCompletionLatencyReportDialog(project: Project) : DialogWrapper(project) {
  init {
    title = PlatformFrontendSplitBundle.message("dialog.title.client.completion.latency.report")
    init()
  }

  override fun createCenterPanel(): JComponent {
    // The records are read live, so values recorded after the dialog opens are not shown.
    val autoPopupString = createReportString("Auto popup", ThinClientCompletionLatencyListenerService.getInstance().autoPopupRecord)
    val manualString = createReportString("Manual", ThinClientCompletionLatencyListenerService.getInstance().manualRecord)
    val ss = listOf(autoPopupString, manualString).toTypedArray()
    return JBScrollPane(JBList<String>(ss.toList()))
  }

  companion object {
    private fun createReportString(name: String, record: LatencyRecord): String {
      // A maximum of zero counts as no data, so a record whose every sample was 0 ms also shows
      // NA.
      if (record.maxLatency == 0) {
        return "$name - NA"
      } else {
        // Shows the average, the maximum and the 90th percentile, all in milliseconds.
        return "$name - avg ${record.averageLatency} ms, max ${record.maxLatency} ms, 90% percentile ${record.percentile(90)} ms"
      }
    }
  }
}
