// Stand-in for the host platform's UI-thread shortcuts by modality: there is one modality here.
package com.intellij.util

import com.intellij.openapi.application.ModalityState
import com.intellij.util.ui.UIUtil

object ModalityUiUtil {
  @JvmStatic
  fun invokeLaterIfNeeded(modalityState: ModalityState, runnable: Runnable) = UIUtil.invokeLaterIfNeeded(runnable)
}
