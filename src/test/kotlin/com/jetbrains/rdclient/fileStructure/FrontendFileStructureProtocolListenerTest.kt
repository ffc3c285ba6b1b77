/*
 * Builds the structure view model for an opened Kotlin editor through the language's structure
 * view builder. It then has the backend send a two-node structure for a.kt, checks the model's
 * root children, and checks that navigating a node is recorded by the backend.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.lang.LanguageStructureViewBuilder
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** N8: the file structure the backend sends, shown for the file's editor; choosing a node goes there through the backend. */
class FrontendFileStructureProtocolListenerTest {
  @Test
  fun `the structure the backend sends for the file is the editor's structure view, and a node navigates through the backend`() {
    val client = editorsClient()
    val editor = client.openEditor("a.kt", "fun foo() {}\nfun bar() {}\n")
    val project = client.project()
    val model = client.onEdt {
      val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)!!
      (LanguageStructureViewBuilder.getStructureViewBuilder(file) as TreeBasedStructureViewBuilder).createStructureViewModel(editor)
    }
    client.onEdt { client.backend.navigation.structure("a.kt", listOf("foo", "bar")) }
    // The root has no children until the backend's structure arrives; takeIf turns an empty list
    // into null so waitFor keeps polling.
    val nodes = waitFor { model.getRoot().children.takeIf { it.isNotEmpty() } }
    assertEquals(listOf("foo", "bar"), nodes.map { it.presentation.presentableText })
    client.onEdt { (nodes[1] as Navigatable).navigate(true) }
    // Navigating nodes[1], the second node, is recorded by the backend as "structure node 2",
    // numbered from one.
    assertEquals(listOf("structure node 2"), client.backend.navigation.navigated)
    client.stop()
  }
}
