// Stand-in for the host's UI of editor highlighting: "backend highlight PATH START END KEY [SEVERITY]",
// "backend fold PATH START END PLACEHOLDER" and "backend gutter PATH OFFSET TOOLTIP" make the backend
// add a highlighter, a folding or a gutter mark to the open file's markup, "backend remove PATH ID"
// makes it remove one; "show" tells the highlighters, foldings and gutter marks of each open editor.
// "backend lens PATH OFFSET TEXT" makes it add a code vision entry, which "show" tells with its offset.
// "backend inlay PATH OFFSET TEXT" makes the backend add a hint inlay; "show" tells each open editor's inlays.
package standin

import com.intellij.codeInsight.codeVision.getCodeVisionEntryOrThrow
import com.intellij.codeInsight.codeVision.getLensContextIfCreated
import com.intellij.codeInsight.codeVision.ui.model.TextCodeVisionEntry
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.EventQueue
import java.nio.file.Path

class ConsoleMarkup(private val backend: Backend) {
  val commands = "backend highlight PATH START END KEY [SEVERITY], backend fold PATH START END PLACEHOLDER, backend gutter PATH OFFSET TOOLTIP, backend remove PATH ID" +
    ", backend lens PATH OFFSET TEXT" +
    ", backend inlay PATH OFFSET TEXT"

  /** Runs the line if it is a highlighting command; answers what to print, or null for no such command. */
  fun command(line: String): String? {
    val words = line.split(" ").filter { it.isNotEmpty() }
    if (words.size < 4 || words[0] != "backend") return null
    val markup = backend.markup
    val int = { index: Int -> words.getOrNull(index)?.toIntOrNull() }
    val action: () -> String = when {
      words[1] == "highlight" && words.size in 6..7 && int(3) != null && int(4) != null ->
        { -> markup.highlight(words[2], int(3)!!, int(4)!!, words[5], words.getOrNull(6)) }
      words[1] == "fold" && words.size >= 6 && int(3) != null && int(4) != null ->
        { -> markup.fold(words[2], int(3)!!, int(4)!!, words.drop(5).joinToString(" ")) }
      words[1] == "gutter" && words.size >= 5 && int(3) != null -> { -> markup.gutter(words[2], int(3)!!, words.drop(4).joinToString(" ")) }
      words[1] == "inlay" && words.size >= 5 && int(3) != null -> { -> markup.inlay(words[2], int(3)!!, words.drop(4).joinToString(" ")) }
      words[1] == "remove" && words.size == 4 && words[3].toLongOrNull() != null -> { -> markup.remove(words[2], words[3].toLong()) }
      words[1] == "lens" && words.size >= 5 && int(3) != null -> { -> markup.lens(words[2], int(3)!!, words.drop(4).joinToString(" ")) }
      else -> return null
    }
    var result = ""
    EventQueue.invokeAndWait { result = action() }
    // The frontend takes some of them in on the UI thread later (foldings): let it.
    EventQueue.invokeAndWait {}
    return result
  }

  /** Lines per open editor: its highlighters (of its document and its own), foldings and gutter marks, by range. */
  fun describe(): List<String> {
    return describeOpenEditors(backend.folder) { project, editor, file ->
      val all = (DocumentMarkupModel.forDocument(editor.document, project, false)?.allHighlighters?.toList().orEmpty() + editor.markupModel.allHighlighters.toList())
        .sortedBy { it.startOffset }
      val highlighters = all.filter { it.textAttributesKey != null }.joinToString { h ->
        val severity = HighlightInfo.fromRangeHighlighter(h)?.severity?.let { " $it" }.orEmpty()
        "${h.startOffset}..${h.endOffset} ${h.textAttributesKey}$severity"
      }
      val foldings = editor.foldingModel.allFoldRegions.joinToString { "${it.startOffset}..${it.endOffset} '${it.placeholderText}' ${if (it.isExpanded) "expanded" else "collapsed"}" }
      val gutterMarks = all.filter { it.gutterIconRenderer != null }.joinToString {
        "line ${editor.document.getLineNumber(it.startOffset) + 1} (${it.startOffset}) '${it.gutterIconRenderer?.tooltipText}'"
      }
      val lenses = editor.getLensContextIfCreated()?.shownLenses.orEmpty().joinToString { lens ->
        "${lens.startOffset} '${lens.getCodeVisionEntryOrThrow().let { (it as? TextCodeVisionEntry)?.text ?: it.longPresentation }}'"
      }
      val inlays = (editor.inlayModel.getInlineElementsInRange(0, editor.document.textLength) + editor.inlayModel.getAfterLineEndElementsInRange(0, editor.document.textLength) +
                    editor.inlayModel.getBlockElementsInRange(0, editor.document.textLength)).sortedBy { it.offset }.joinToString { "${it.offset} '${it.renderer}'" }
      listOf("Highlighters in $file: " + highlighters.ifEmpty { "none" }, "Foldings in $file: " + foldings.ifEmpty { "none" },
             "Gutter marks in $file: " + gutterMarks.ifEmpty { "none" }, "Inlays in $file: " + inlays.ifEmpty { "none" },
             "Code vision in $file: " + lenses.ifEmpty { "none" })
    }
  }
}

/** The lines [describe] tells of each open text editor, given with its project and its file's path in the folder. */
internal fun describeOpenEditors(folder: Path, describe: (Project, Editor, String) -> List<String>): List<String> {
  val project = ProjectManager.getInstance().openProjects.firstOrNull() ?: return emptyList()
  return FileEditorManager.getInstance(project).allEditors.filterIsInstance<TextEditor>().flatMap { fileEditor ->
    val editor = fileEditor.editor
    val file = FileDocumentManager.getInstance().getFile(editor.document)?.path?.let { folder.toAbsolutePath().relativize(Path.of(it)).toString() } ?: "?"
    describe(project, editor, file)
  }
}
