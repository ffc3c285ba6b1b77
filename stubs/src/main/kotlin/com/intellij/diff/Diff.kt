// Stand-in for the host platform's diff viewer: requests of two contents with their titles, shown in
// a chain; headless, showing prints each request's title, then each side's title with its text indented
// under it, and keeps it among those shown.
package com.intellij.diff

import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project

class DiffDialogHints private constructor() {
  companion object {
    @JvmField
    val DEFAULT = DiffDialogHints()

    @JvmField
    val MODAL = DiffDialogHints()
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

class DiffContentFactory private constructor() {
  fun create(text: String): DocumentContent = DocumentContent(EditorFactory.getInstance().createDocument(text))

  /** The document itself, so later edits show in the diff. */
  fun create(project: Project?, document: Document): DocumentContent = DocumentContent(document)

  companion object {
    private val instance = DiffContentFactory()

    @JvmStatic
    fun getInstance(): DiffContentFactory = instance
  }
}

class DiffManager private constructor() {
  /** The requests shown, oldest first. */
  val shown: MutableList<SimpleDiffRequest> = java.util.concurrent.CopyOnWriteArrayList()

  fun showDiff(project: Project?, requests: SimpleDiffRequestChain, hints: DiffDialogHints) {
    requests.requests.forEach { showDiff(project, it, hints) }
  }

  fun showDiff(project: Project?, request: SimpleDiffRequest, hints: DiffDialogHints) {
    println("[Diff] ${request.title}")
    listOf(request.title1 to request.content1, request.title2 to request.content2).forEach { (title, content) ->
      println("$title:\n" + content.document.text.trimEnd('\n').prependIndent("  "))
    }
    shown.add(request)
  }

  companion object {
    private val instance = DiffManager()

    @JvmStatic
    fun getInstance(): DiffManager = instance
  }
}
