package com.jetbrains.rdclient.daemon

import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting
import com.intellij.psi.PsiFile

/**
 * The project's code analysis as the frontend sees it: the highlighting level of each file, and
 * restarting the analysis of the frontend, the backend or both.
 */
interface FrontendDaemon {
  fun setHighlightingSetting(psiFile: PsiFile, setting: FileHighlightingSetting)

  fun getHighlightingSetting(psiFile: PsiFile): FileHighlightingSetting

  /**
   * The kind's involvement flags pick which side or sides restart.
   */
  fun restart(daemon: DaemonKind, reason: Any)
}
