// Stand-in for the host platform's traffic light of an editor: the status of the code analysis of
// its file (finished or not, why it is suspended or disabled) and the count of problems per severity
// in the file's markup; contributors (extension point "com.intellij.trafficLightRendererContributor")
// make the renderer of an editor.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.io.storage.HeavyProcessLatch

open class TrafficLightRenderer(val project: Project, val editor: Editor) {
  class DaemonCodeAnalyzerStatus {
    var errorAnalyzingFinished: Boolean = false
    var reasonWhySuspended: String? = null
    var reasonWhyDisabled: String? = null
    var heavyProcessType: HeavyProcessLatch.Type? = null

    /** Problems per severity, in the order of the severity registrar. */
    var errorCounts: IntArray = IntArray(0)

    override fun toString() = "DaemonCodeAnalyzerStatus(finished=$errorAnalyzingFinished, suspended=$reasonWhySuspended, " +
                              "disabled=$reasonWhyDisabled, heavy=$heavyProcessType, errors=${errorCounts.toList()})"
  }

  protected open fun fillDaemonCodeAnalyzerErrorsStatus(status: DaemonCodeAnalyzerStatus, severityRegistrar: SeverityRegistrar) {}

  open fun isValid(): Boolean = !editor.isDisposed

  /** The frontend runs no analysis of its own here, so its part is always finished; the problems are those the markup shows. */
  fun getDaemonCodeAnalyzerStatus(): DaemonCodeAnalyzerStatus {
    val registrar = SeverityRegistrar.getSeverityRegistrar(project)
    val severities = registrar.allSeverities
    val status = DaemonCodeAnalyzerStatus()
    status.errorAnalyzingFinished = true
    status.errorCounts = IntArray(severities.size)
    DocumentMarkupModel.forDocument(editor.document, project, true).allHighlighters.forEach { highlighter ->
      val severity = HighlightInfo.fromRangeHighlighter(highlighter)?.severity ?: return@forEach
      registrar.getSeverityIdx(severity).takeIf { it >= 0 }?.let { status.errorCounts[it]++ }
    }
    fillDaemonCodeAnalyzerErrorsStatus(status, registrar)
    return status
  }
}

interface TrafficLightRendererContributor {
  fun createRenderer(editor: Editor, psiFile: PsiFile?): TrafficLightRenderer?

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<TrafficLightRendererContributor>("com.intellij.trafficLightRendererContributor")
  }
}
