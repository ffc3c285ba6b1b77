// Stand-in for the host's UI of editor tabs: "open PATH" opens a file of the backend's folder in an
// editor tab, "caret OFFSET" moves the caret of the selected editor, "type TEXT" types into it (through
// the typed action, as keys would), "save" saves all (through the save-and-sync handler, as Save All
// does); "undo", "redo", "copy", "paste" run the editor's Undo, Redo, Copy and Paste actions as the
// main menu would, in the selected editor; "backend copy TEXT" copies the text on the backend; "show"
// tells each open editor with its text on the frontend and in the backend's copy (and its header, if any), and the clipboards.
package standin

import com.intellij.ide.DataManager
import com.intellij.ide.ClientCopyPasteManager
import com.intellij.ide.SaveAndSyncHandler
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rdclient.client.frontendProjectSessionOrNull
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager
import java.awt.EventQueue
import java.nio.file.Path
import javax.swing.JLabel

class ConsoleDocuments(private val client: Client, private val folder: Path) {
  val commands = "open PATH, caret OFFSET, type TEXT, save, undo, redo, copy, paste, backend copy TEXT"

  /** The projects whose client session has started: their editors can open. */
  private val ready get() = client.startedProjects

  /** Runs the line if it is an editor command; answers what to print, or null for no such command. */
  fun command(line: String): String? {
    val word = line.substringBefore(' ')
    val argument = line.substringAfter(' ', "")
    return when {
      word == "open" && argument.isNotBlank() -> waitForProject().let { onEdt { open(argument.trim()) } }
      word == "caret" && argument.trim().toIntOrNull() != null -> onEdt { caret(argument.trim().toInt()) }
      word == "type" && argument.isNotEmpty() -> onEdt { type(argument) }.also { waitForRequests() }
      line == "save" -> onEdt { save() }.also { waitForRequests() }
      line in editorActions -> onEdt { editorAction(editorActions.getValue(line)) }.also { waitForRequests() }
      word == "backend" && argument.startsWith("copy ") -> onEdt { client.backend.documents.copy(argument.removePrefix("copy ")) }.let { "Copied on the backend" }
      else -> null
    }
  }

  private fun <T> onEdt(action: () -> T): T {
    var result: Result<T>? = null
    EventQueue.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }

  private fun project(): Project? = ProjectManager.getInstance().openProjects.firstOrNull()

  private fun selectedEditor(): Editor? = project()?.let { (FileEditorManager.getInstance(it).selectedEditor as? TextEditor)?.editor }

  private fun open(path: String): String {
    val project = project()?.takeIf { it in ready } ?: return "No open project"
    val absolute = folder.resolve(path).toAbsolutePath().normalize().toString().replace('\\', '/')
    val file = ThinClientVirtualFileManager.getInstance().findFileByPathSync(absolute) ?: return "No file $path on the backend"
    val composite = FileEditorManagerEx.getInstanceEx(project).openFile(file, null, FileEditorOpenOptions(requestFocus = true))
    return if (composite.allEditors.isEmpty()) "Could not open $path" else "Opened $path"
  }

  private fun caret(offset: Int): String {
    val editor = selectedEditor() ?: return "No open editor"
    editor.caretModel.moveToOffset(offset)
    return "Caret at ${editor.caretModel.offset}"
  }

  private fun type(text: String): String {
    val editor = selectedEditor() ?: return "No open editor"
    val dataContext = DataManager.getInstance().getDataContext(editor.contentComponent)
    for (c in text.replace("\\n", "\n")) TypedAction.getInstance().actionPerformed(editor, c, dataContext)
    return "Typed"
  }

  private val editorActions = mapOf("undo" to "\$Undo", "redo" to "\$Redo", "copy" to "EditorCopy", "paste" to "EditorPaste")

  /** Runs the action as the main menu would, with the selected editor in its data context. */
  private fun editorAction(actionId: String): String {
    val editor = selectedEditor() ?: return "No open editor"
    val context = SimpleDataContext.builder().setParent(DataManager.getInstance().getDataContext(editor.contentComponent))
      .add(CommonDataKeys.PROJECT, project()).add(CommonDataKeys.EDITOR, editor).build()
    return runMenuAction(actionId, context)
  }

  private fun save(): String {
    SaveAndSyncHandler.getInstance().scheduleSave(SaveAndSyncHandler.SaveTask(project(), forceSavingAllSettings = true), forceExecuteImmediately = true)
    return "Saving"
  }

  /** Waits (up to ten seconds) until a project's client session has started. */
  private fun waitForProject() {
    val deadline = System.currentTimeMillis() + 10_000
    while (ready.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
  }

  /** Waits (up to ten seconds) until the UI thread is idle and the frontend's requests are answered. */
  private fun waitForRequests() {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
      val idle = onEdt {
        val session = project()?.frontendProjectSessionOrNull?.appSession ?: return@onEdt true
        FrontendAsyncRequestExecutor.getInstance(session).requestQueueItems().isEmpty()
      }
      if (idle) {
        EventQueue.invokeAndWait {}
        return
      }
      Thread.sleep(20)
    }
  }

  /** A line per open editor: its file, its text and caret on the frontend, and its text in the backend's copy. */
  fun describe(): List<String> {
    val project = project() ?: return emptyList()
    return FileEditorManager.getInstance(project).allEditors.filterIsInstance<TextEditor>().map { fileEditor ->
      val editor = fileEditor.editor
      val file = FileDocumentManager.getInstance().getFile(editor.document)?.path?.let { folder.toAbsolutePath().relativize(Path.of(it)).toString() } ?: "?"
      val backendText = editor.textControlId?.documentId?.let { client.backend.documents.copyOf(it)?.text }
      val modified = if (fileEditor.isModified()) ", modified" else ""
      "Editor $file$modified: frontend \"${escape(editor.document.text)}\" (caret ${editor.caretModel.offset}), backend " +
      (backendText?.let { "\"${escape(it)}\"" } ?: "none") +
      (((editor as? EditorEx)?.headerComponent as? JLabel)?.text?.let { ", header \"$it\"" } ?: "")
    }.ifEmpty { listOf("Editors: none") } + clipboards()
  }

  /** The clipboards' texts, when either has one. */
  private fun clipboards(): List<String> {
    val frontend = ClientCopyPasteManager.getCurrentInstance().getContents()?.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor) as String?
    val backend = client.backend.documents.clipboardText
    if (frontend == null && backend == null) return emptyList()
    return listOf("Clipboard: frontend " + (frontend?.let { "\"${escape(it)}\"" } ?: "none") + ", backend " + (backend?.let { "\"${escape(it)}\"" } ?: "none"))
  }

  private fun escape(text: String) = text.replace("\n", "\\n")
}
