// Stand-in for the remote-development platform's internal diagnostic actions: a dump action writes
// what it collects to a dump file under the log folder (shown only in internal mode), and the text
// diff manager shows two texts side by side in the host's diff viewer.
package com.jetbrains.rd.platform.internal

import com.intellij.diff.DiffDialogHints
import com.intellij.diff.DiffManager
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

abstract class DumpAction : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = ApplicationManager.getApplication().isInternal
  }

  /** Writes what [write] appends to a new dump file of the action, and tells where. */
  fun dump(project: Project, write: (StringBuilder) -> Unit) {
    val text = StringBuilder().also(write).toString()
    val dir = Files.createDirectories(PathManager.getLogDir().resolve("dumps"))
    val file = Files.createTempFile(dir, "${javaClass.simpleName}-", ".txt")
    Files.writeString(file, text)
    lastDump = file
    println("[Dump] ${project.name}: $file")
  }

  companion object {
    /** The dump file written last. */
    @Volatile
    var lastDump: Path? = null
      private set
  }
}

data class TextDiffPresentationData(val title: String, val text: String)

object RdInternalShowTextDiffManager {
  fun showDiff(project: Project?, frameTitle: String, originalTab: TextDiffPresentationData, modifiedTab: TextDiffPresentationData) {
    val content = { data: TextDiffPresentationData -> DocumentContent(EditorFactory.getInstance().createDocument(data.text)) }
    val request = SimpleDiffRequest(frameTitle, content(originalTab), content(modifiedTab), originalTab.title, modifiedTab.title)
    DiffManager.getInstance().showDiff(project, SimpleDiffRequestChain(listOf(request)), DiffDialogHints.DEFAULT)
  }
}
