/*
 * Verifies the order of the Alt+Enter list when intentions come from both sides. The backend
 * offers two fixes in a fixed order, and a gutter action built locally is added after them. The
 * single registered order provider then sorts the whole list. The expected result keeps the
 * backend's Zeta-before-Alpha order even though it is not alphabetical, while the local item,
 * whose text sorts first, ends up first.
 */
package com.jetbrains.thinclient.editorActions

import com.intellij.codeInsight.daemon.impl.GutterIntentionAction
import com.intellij.codeInsight.daemon.impl.ShowIntentionsPass
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.IntentionsOrderProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.jetbrains.thinclient.TestClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** Job A20: the Alt+Enter menu keeps the backend's order of its intentions; others sort by their text. */
class ThinClientIntentionsOrderProviderTest {
  @Test
  fun `backend intentions keep the backend's order, and a frontend intention sorts among them by its text`() {
    val client = TestClient()
    val path = Files.writeString(client.folder.resolve("A.txt"), "some text")
    val project = client.project()
    // Zeta is offered before Alpha, so an alphabetical sort would swap them; that lets the final
    // assertion tell the two orders apart.
    client.onEdt { client.backend.services.offerIntentions("Zeta fix", "Alpha fix") }
    val sorted = client.onEdt {
      val virtualFile = LocalFileSystem.getInstance().findFileByNioFile(path)!!
      // A plain editor over the file's document is enough for ShowIntentionsPass to gather the
      // intentions the backend offered.
      val editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(virtualFile)!!, project)
      val menu = ShowIntentionsPass.getActionsToShow(editor, PsiManager.getInstance(project).findFile(virtualFile)!!, 2)
      val local = GutterIntentionAction(object : AnAction() {
        override fun actionPerformed(e: AnActionEvent) {}
      }, "Add local")
      // Each action is wrapped so the provider can compare items by text. The local action is
      // appended last, so its first place in the result can only come from sorting, not from input
      // order.
      val intentions = (menu.intentionsToShow.map { it.action } + local).map(::IntentionActionWithTextCaching)
      // single() fails unless exactly one provider is registered under this extension point, so
      // the result comes from that one provider.
      val provider = ExtensionPointName<IntentionsOrderProvider>("com.intellij.intentionsOrderProvider").extensionList.single()
      provider.getSortedIntentions(CachedIntentions(intentions), intentions).map { it.text }
    }
    assertEquals(listOf("Add local", "Zeta fix", "Alpha fix"), sorted)
    client.stop()
  }
}
