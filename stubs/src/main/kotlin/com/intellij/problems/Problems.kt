// Stand-in for the host platform's problem files of a project: the files that have problems, and
// the listeners told when a file gets or loses them (ProblemListener on the project's bus).
package com.intellij.problems

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

interface ProblemListener {
  fun problemsAppeared(file: VirtualFile) {}
  fun problemsDisappeared(file: VirtualFile) {}

  companion object {
    @JvmField
    val TOPIC = Topic(ProblemListener::class.java)
  }
}

@Service(Service.Level.PROJECT)
class WolfTheProblemSolver(private val project: Project) {
  private val problemFiles = ConcurrentHashMap.newKeySet<VirtualFile>()

  /** The source found problems in the file. */
  fun reportProblemsFromExternalSource(file: VirtualFile, source: Any) {
    if (problemFiles.add(file)) project.messageBus.syncPublisher(ProblemListener.TOPIC).problemsAppeared(file)
  }

  /** The source found no more problems in the file. */
  fun clearProblemsFromExternalSource(file: VirtualFile, source: Any) {
    // Sources are not tracked, so any clear drops the file, while the platform waits until every
    // source has cleared it.
    if (problemFiles.remove(file)) project.messageBus.syncPublisher(ProblemListener.TOPIC).problemsDisappeared(file)
  }

  fun isProblemFile(file: VirtualFile): Boolean = file in problemFiles

  fun hasProblemFilesBeneath(condition: (VirtualFile) -> Boolean): Boolean = problemFiles.any(condition)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): WolfTheProblemSolver = project.service()
  }
}
