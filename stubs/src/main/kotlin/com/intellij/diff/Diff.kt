// Stand-in for the host platform's diff viewer: requests of two contents with their titles, shown in
// a chain; headless, showing prints the titles of each request.
package com.intellij.diff

import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.contents.DocumentContent
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project

class DiffDialogHints private constructor() {
  companion object {
    @JvmField
    val DEFAULT = DiffDialogHints()
  }
}

class DiffContentFactoryEx private constructor() {
  /** A document of the bytes, read as text (UTF-8). */
  fun createDocumentFromBytes(project: Project?, content: ByteArray, fileType: FileType, fileName: String): DocumentContent =
    DocumentContent(EditorFactory.getInstance().createDocument(String(content, Charsets.UTF_8)))

  companion object {
    private val instance = DiffContentFactoryEx()

    @JvmStatic
    fun getInstanceEx(): DiffContentFactoryEx = instance
  }
}

class DiffManager private constructor() {
  fun showDiff(project: Project?, requests: SimpleDiffRequestChain, hints: DiffDialogHints) {
    requests.requests.forEach { println("[Diff] ${it.title}: ${it.title1} | ${it.title2}") }
  }

  companion object {
    private val instance = DiffManager()

    @JvmStatic
    fun getInstance(): DiffManager = instance
  }
}
