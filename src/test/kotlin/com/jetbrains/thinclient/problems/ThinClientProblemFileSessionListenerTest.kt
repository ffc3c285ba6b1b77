/*
 * Checks that problem marks the backend sends for a file reach the client's WolfTheProblemSolver
 * for that open editor's file, first set and then cleared.
 */
package com.jetbrains.thinclient.problems

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.problems.WolfTheProblemSolver
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** N17: the backend marks a file as having errors, and clears the mark. */
class ThinClientProblemFileSessionListenerTest {
  @Test
  fun `a file the backend reports with errors is a problem file until it reports none`() {
    val client = editorsClient()
    val project = client.project()
    client.openEditor("a.txt", "x")
    // single() holds because a.txt is the only file opened in this client.
    val file = client.onEdt { FileEditorManager.getInstance(project).openFiles.single() }
    val wolf = WolfTheProblemSolver.getInstance(project)
    client.onEdt { client.backend.navigation.problems("a.txt", true) }
    // Each wait is handed null until the mark reaches the wanted state, since the backend's report
    // is not applied at once.
    waitFor { wolf.isProblemFile(file).takeIf { it } }
    client.onEdt { client.backend.navigation.problems("a.txt", false) }
    waitFor { (!wolf.isProblemFile(file)).takeIf { it } }
    assertEquals(false, wolf.isProblemFile(file))
    client.stop()
  }
}
