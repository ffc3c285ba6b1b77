// Stand-in for the remote-development platform's gutter data kept per line on the frontend.
package com.jetbrains.rd.platform.codeWithMe.editors.gutter

import com.jetbrains.rd.ide.model.LineAnnotationPersistenceModel
import com.jetbrains.rd.ide.model.LineNumbersStateModel

sealed interface LinePersistenceInfo

data class LineAnnotationPersistenceInfo(val providerId: Int, val text: String?, val tooltip: String?) : LinePersistenceInfo {
  companion object {
    fun fromModel(providerId: Int, model: LineAnnotationPersistenceModel) = LineAnnotationPersistenceInfo(providerId, model.text, model.tooltip)
  }
}

data class LineNumbersPersistenceInfo(val primaryLineNumber: String?, val additionalLineNumber: String?) : LinePersistenceInfo {
  companion object {
    fun fromModel(model: LineNumbersStateModel) = LineNumbersPersistenceInfo(model.primaryLineNumber, model.additionalLineNumber)
  }
}
