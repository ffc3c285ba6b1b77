package com.jetbrains.thinclient

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rdclient.document.textControlId
import standin.Console
import standin.ConsoleDocuments
import standin.ConsoleNavigation
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts the program and waits until its project's session has started (the editor hosts then listen to the backend). */
fun editorsClient(): TestClient {
  // Counted down by the listener when a project session starts.
  val started = CountDownLatch(1)
  // The listener is given at construction, so it already sees the first session.
  val client = TestClient(listener = object : ClientSessionListener {
    override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) = started.countDown()
  })
  // Fails with "No project session" when none starts within 10 seconds.
  check(started.await(10, TimeUnit.SECONDS)) { "No project session" }
  return client
}

/** Runs a console command of editor tabs (open, caret, type, save), as the user types it. */
fun TestClient.console(line: String): String? = ConsoleDocuments(client, folder).command(line)

/** Writes the file into the backend's folder and opens it through the console; answers its editor. */
fun TestClient.openEditor(name: String, text: String): Editor {
  val project = project()
  Files.writeString(folder.resolve(name), text)
  console("open $name")
  // Polls until an editor of a file with this name is open. It fails after waitFor's timeout.
  return waitFor {
    FileEditorManager.getInstance(project).allEditors.filterIsInstance<TextEditor>().map { it.editor }
      .firstOrNull { it.virtualFile?.name == name }
  }
}

/** The text of the backend's copy of the editor's document. */
fun TestClient.backendText(editor: Editor): String? = onEdt { editor.textControlId?.documentId?.let { backend.documents.copyOf(it)?.text } }

/** The navigation console commands (usages, goto, find, doc), whose actions run as the console runs them. */
fun TestClient.navigationConsole(): ConsoleNavigation {
  // Output goes to a null stream, so the console prints nothing while its actions run.
  val console = Console(client, PrintStream(OutputStream.nullOutputStream()))
  return ConsoleNavigation(backend) { console.runAction(it) }
}
