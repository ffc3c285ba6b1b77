/*
 * Copies problem-file events from the remote protocol model into the local problem solver, marking
 * a file as having problems from an external source or clearing that mark. The subscription is
 * made once per project session and ends with that session's lifetime. For each event, the file is
 * resolved on the calling thread, and the report is then done on a pooled thread.
 */
package com.jetbrains.thinclient.problems

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.problems.WolfTheProblemSolver
import com.jetbrains.codeWithMe.model.getProblemFileModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager

private class ThinClientProblemFileSessionListener : ClientSessionListener {

  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    val project = session.project
    val model = session.protocolModel.getProblemFileModel()
    model.problemsEvent.advise(lifetime) {
      val vFile = ThinClientVirtualFileManager.getInstance().getVirtualFile(it.file)
      ApplicationManager.getApplication().executeOnPooledThread {
        // The disposed check runs under a blocking read action, so the service is never fetched
        // for a closed project. A null result drops the event.
        val wolf = ReadAction.computeBlocking<WolfTheProblemSolver?, Throwable> {
          if (project.isDisposed) null else WolfTheProblemSolver.getInstance(project)
        }
        if (wolf != null) {
          // In this lambda, `this` is the listener instance, so reports and clears are keyed to
          // the same source.
          if (it.hasError) {
            wolf.reportProblemsFromExternalSource(vFile, this)
          } else {
            wolf.clearProblemsFromExternalSource(vFile, this)
          }
        }
      }
    }
  }
}
