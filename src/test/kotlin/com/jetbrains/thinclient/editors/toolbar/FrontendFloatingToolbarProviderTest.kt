/*
 * Checks that the floating toolbar for reloading the external build project follows the backend's
 * notification flag. The toolbar is hidden at first and appears on every open editor when the flag
 * turns on. An editor opened while the flag is on shows it at once, and turning the flag off hides
 * it everywhere. The flag lives in an extension model taken from the project session's protocol
 * model.
 */
package com.jetbrains.thinclient.editors.toolbar

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.toolbar.floating.EditorFloatingToolbar
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.text.TextEditorImpl
import com.jetbrains.codeWithMe.model.CodeWithMeExternalSystemNotificationModel
import com.jetbrains.rdclient.client.frontendProjectSessionOrNull
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** D17: the floating toolbar to reload the external build system's project, shown while the backend says it changed. */
class FrontendFloatingToolbarProviderTest {
  /**
   * Finds the toolbar of the given editor whose provider is FrontendFloatingToolbarProvider; both
   * single() calls fail unless there is exactly one match.
   */
  private fun TestClient.toolbar(editor: Editor): EditorFloatingToolbar = onEdt {
    FileEditorManager.getInstance(editor.project!!).allEditors.filterIsInstance<TextEditorImpl>().single { it.editor == editor }
      .floatingToolbars.single { it.provider is FrontendFloatingToolbarProvider }
  }

  @Test
  fun `the toolbar of each editor shows while the backend's notice is visible, and one opened meanwhile shows at once`() {
    val client = editorsClient()
    val first = client.openEditor("a.txt", "a")
    val project = client.project()
    val notice = client.onEdt {
      // getOrCreateExtension returns the session's model of this type, creating it only if absent,
      // so the flag set below is the one the provider reads.
      project.frontendProjectSessionOrNull!!.protocolModel.getOrCreateExtension(CodeWithMeExternalSystemNotificationModel::class) { CodeWithMeExternalSystemNotificationModel() }
    }
    assertFalse(client.toolbar(first).isShown)

    client.onEdt { notice.isNotificationVisible.set(true) }
    // isShown is read right after the flag is set, with no wait, so the change must already have
    // been applied on the EDT.
    assertTrue(client.toolbar(first).isShown)
    val second = client.openEditor("b.txt", "b")
    // b.txt was opened while the flag was on; its toolbar must be shown without the flag changing
    // again.
    assertTrue(client.toolbar(second).isShown)

    client.onEdt { notice.isNotificationVisible.set(false) }
    assertFalse(client.toolbar(first).isShown)
    assertFalse(client.toolbar(second).isShown)
    client.stop()
  }
}
