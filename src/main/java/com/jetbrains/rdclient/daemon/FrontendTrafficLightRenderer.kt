/*
 * Fills the editor's traffic-light status from the backend daemon model. A missing backend state,
 * or a hidden one while the solution is loading, is reported as suspended. An available extension
 * overrides everything with its tooltip. Otherwise the backend state decides whether analysis
 * shows as disabled, suspended or still running, or is left as received. Test-only methods expose
 * the model's state, progress and restart signal.
 */
package com.jetbrains.rdclient.daemon

import com.intellij.codeInsight.daemon.impl.SeverityRegistrar
import com.intellij.codeInsight.daemon.impl.TrafficLightRenderer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.ArrayUtilRt
import com.intellij.util.io.storage.HeavyProcessLatch.Type
import com.jetbrains.rd.ide.model.BackendDaemonStateEnum
import com.jetbrains.rd.ide.model.BackendHighlightingProgressStateEnum
import com.jetbrains.rd.ide.model.HeavyProcessTypeModel
import com.jetbrains.rd.ide.model.RdDaemonModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rdclient.FrontendBundle
import com.jetbrains.rdclient.services.IdeBackend
import org.jetbrains.annotations.TestOnly

class FrontendTrafficLightRenderer(
  project: Project,
  editor: Editor,
  private val psiFile: PsiFile?,
  private val backend: IdeBackend,
  private val model: RdDaemonModel,
  private val extensions: Array<FrontendTrafficLightRendererExtension>
) : TrafficLightRenderer(project, editor) {
  companion object {
    private val logger = Logger.getInstance(FrontendTrafficLightRenderer::class.java)
  }

  private fun isHidden() = model.state.valueOrNull == BackendDaemonStateEnum.HIDDEN

  private fun isLoaded() = backend.solution.isLoaded.hasTrueValue

  override fun fillDaemonCodeAnalyzerErrorsStatus(status: DaemonCodeAnalyzerStatus, severityRegistrar: SeverityRegistrar) {
    // [HIGHLIGHTER] setting traffic lights
    if (isHidden() && !isLoaded() || !model.state.hasValue) { // under solution loading or no traffic light
      // Reached when the backend hides the daemon while the solution is not loaded, or when the
      // model has no state at all. Because && binds tighter than ||, a missing state alone is
      // enough.
      status.reasonWhySuspended = FrontendBundle.message("loading.solution.components")
      status.errorAnalyzingFinished = true
    }
    else {
      // The first extension that reports itself available wins and its tooltip becomes the
      // suspension reason. The early return also skips the debug log at the end.
      val extension = extensions.firstOrNull { it.isAvailable() }
      if (extension != null) {
        status.reasonWhySuspended = extension.tooltip
        status.errorAnalyzingFinished = true
        return
      }
      else {
        // traffic light is enabled
        val indicator = model.state.valueOrNull
        // The backend state is applied only when the status already reports analysis finished. An
        // unfinished status passes through untouched, whatever the backend says.
        @Suppress("IfThenToElvis")
        if (!status.errorAnalyzingFinished) {
          // status is left unchanged
        }
        else {
          when (indicator) {
            null, BackendDaemonStateEnum.UP_TO_DATE, BackendDaemonStateEnum.IN_PROGRESS_GLOBAL -> {
            }

            BackendDaemonStateEnum.HIDDEN -> {
              // backend is disabled for the file of the current panel
              if (status.reasonWhyDisabled == null) {
                // An existing disabled reason is kept, and error counts are cleared only when this
                // branch sets its own reason. The UNSUPPORTED branch instead always overwrites.
                status.reasonWhyDisabled = FrontendBundle.message("analysis.is.not.supported.for.this.file")
                status.errorCounts = ArrayUtilRt.EMPTY_INT_ARRAY
              }
            }

            BackendDaemonStateEnum.UNSUPPORTED -> {
              status.reasonWhyDisabled = FrontendBundle.message("analysis.is.unsupported.for.document")
              status.errorCounts = ArrayUtilRt.EMPTY_INT_ARRAY
            }

            BackendDaemonStateEnum.DISABLED -> {
              // Falls back from the backend message to the existing reason, then to an empty
              // string, so the trimming below never sees null.
              val value = model.message.value
                          ?: status.reasonWhyDisabled
                          ?: ""
              // trailing whitespace is trimmed before the suffix is appended

              // Trimming of model value
              var result = value

              // Search for last non space symbol
              var currentPosition = result.length
              // Walks back from the end while characters are whitespace. For "Off" followed by a
              // space and a tab, the position drops from 5 to 3.
              while (currentPosition > 0 && result[currentPosition - 1].isWhitespace()) {
                currentPosition -= 1
              }

              // Substring using last non space symbol
              result = result.substring(0, currentPosition)

              // An empty or all-whitespace message stays empty. Any other message ends with
              // exactly one space, so "Off" becomes "Off ".
              if (result.isNotEmpty()) {
                val hasSuffix = result.endsWith("")
                result += if (hasSuffix) " " else " "
              }

              status.reasonWhyDisabled = result
              status.errorCounts = ArrayUtilRt.EMPTY_INT_ARRAY
            }

            BackendDaemonStateEnum.SUSPENDED -> {
              status.reasonWhySuspended = model.message.value ?: status.reasonWhySuspended ?: "Code analysis suspended"
              // Error counts are hidden only when a heavy process such as indexing is reported. A
              // plain suspension keeps the counts.
              status.heavyProcessType = model.heavyProcessType.value?.fromModel()
              // nothing to display on traffic lights
              if (status.heavyProcessType != null) {
                status.errorCounts = ArrayUtilRt.EMPTY_INT_ARRAY
              }
            }

            BackendDaemonStateEnum.IN_PROGRESS_LOCAL,
            BackendDaemonStateEnum.INVALIDATED -> {
              // Local progress or invalidation flips the finished flag back, so the status reports
              // analysis as still running.
              status.errorAnalyzingFinished = false
            }

          }
        }
      }
    }

    logger.debug("Backend daemon status for ${psiFile?.virtualFile?.name} is ${model.state.valueOrNull}, IDEA status is $status")
  }

  override fun isValid(): Boolean {
    // An unbound model cannot supply state, so the renderer reports itself invalid before the
    // superclass check runs.
    if (!model.isBound) {
      return false
    }

    return super.isValid()
  }

  @TestOnly
  fun addBackendDaemonStateListener(parent: Lifetime, listener: (BackendDaemonStateEnum) -> Unit) {
    model.state.advise(parent, listener)
  }

  @TestOnly
  fun addHighlightingProgressStateListener(parent: Lifetime, listener: (BackendHighlightingProgressStateEnum) -> Unit) {
    model.highlightingProgressState.advise(parent, listener)
  }

  @TestOnly
  fun restartBackendDaemon() {
    model.restart.fire(Unit)
  }

  @TestOnly
  fun getDaemonState(): BackendDaemonStateEnum? {
    return model.state.valueOrNull
  }
}

/**
 * Maps each backend heavy-process kind one to one onto the platform's latch type. There is no else
 * branch, so every model value needs its own case.
 */
private fun HeavyProcessTypeModel.fromModel(): Type =
  when (this) {
    HeavyProcessTypeModel.INDEXING -> Type.Indexing
    HeavyProcessTypeModel.SYNCING -> Type.Syncing
    HeavyProcessTypeModel.PROCESSING -> Type.Processing
  }
