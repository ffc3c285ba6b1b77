// Stand-in for the host's sticky lines of a document: the ranges of code whose first line stays at
// the top of the editor while scrolling. Nothing here adds any.
package com.intellij.openapi.editor.impl.stickyLines

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange

interface StickyLine {
  fun textRange(): TextRange
}

class StickyLinesModel private constructor() {
  val allStickyLines: MutableList<StickyLine> = mutableListOf()

  companion object {
    private val modelKey = Key<StickyLinesModel>("StickyLinesModel")

    /** The document's model, made on first request. */
    fun getModel(project: Project, document: Document): StickyLinesModel? =
      document.getUserData(modelKey) ?: StickyLinesModel().also { document.putUserData(modelKey, it) }
  }
}
