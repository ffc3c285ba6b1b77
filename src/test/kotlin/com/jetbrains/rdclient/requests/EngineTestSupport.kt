package com.jetbrains.rdclient.requests

import com.intellij.ide.DataManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.project.Project
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor

/** Types the text into the editor through the typed action, as keys would (on the UI thread). */
fun type(editor: Editor, text: String) {
  val dataContext = DataManager.getInstance().getDataContext(editor.contentComponent)
  // Each character is a separate typed action, so typing "ab" queues two key requests.
  for (c in text) TypedAction.getInstance().actionPerformed(editor, c, dataContext)
}

/**
 * There is one executor per app session, and it is reached through the project's frontend session.
 */
val Project.requestExecutor: FrontendAsyncRequestExecutor get() = FrontendAsyncRequestExecutor.getInstance(frontendProjectSession.appSession)

/** Waits until every request of the project's session is answered. */
fun TestClient.waitForRequests() {
  val project = project()
  // The test polls until the queue is empty, meaning every queued request has been answered.
  waitFor { project.requestExecutor.requestQueueItems().isEmpty().takeIf { it } }
}

/** Counts the requests that a rebase undoes. */
fun TestClient.undoneRequests(): List<FrontendAsyncRequest> {
  // The list fills later, as rebases undo requests. Read it only after waitForRequests.
  val undone = mutableListOf<FrontendAsyncRequest>()
  val project = project()
  onEdt {
    // The listener is set on the UI thread. It keeps only undone requests, and redo is ignored.
    project.requestExecutor.rebaseListener = object : FrontendAsyncRequestExecutor.RebaseListener {
      override fun undo(request: FrontendAsyncRequest) {
        undone += request
      }

      override fun redo() {}
    }
  }
  return undone
}
