/*
 * Tests how the frontend daemon host and the backend's daemon model for one open document keep
 * each other in step. Both tests open a.txt in an editors client. The first sets the highlighting
 * level from each side in turn and reads it on the other side, then restarts the backend's
 * analysis. The second restarts the frontend's own analysis and reads the state of the frontend
 * daemon model. The messages the backend received show what crossed over, and each test ends by
 * stopping its client.
 */
package com.jetbrains.rdclient.daemon.components

import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting
import com.intellij.codeInsight.daemon.impl.analysis.HighlightingSettingsPerFile
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.ide.model.BackendDaemonStateEnum
import com.jetbrains.rd.ide.model.RdDaemonSettings
import com.jetbrains.rd.ide.model.RdHighlightingLevel
import com.jetbrains.rdclient.daemon.DaemonKind
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** H2: the highlighting level of a file and restarts of the analysis go between the frontend and the backend daemon. */
class FrontendDaemonHostTest {
  @Test
  fun `the highlighting level set on either side reaches the other, and a restart of the backend's analysis reaches it`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "text")
    val project = client.project()
    // ofEditors = false picks the document's own markup rather than an editor's, and single()
    // requires exactly one such markup for a.txt.
    val daemon = client.onEdt { client.backend.markup.markupsOf("a.txt", ofEditors = false).single().model.daemon }
    val psiFile = client.onEdt { PsiDocumentManager.getInstance(project).getPsiFile(editor.document)!! }

    // Sets the level from the frontend through the platform's per-file settings.
    client.onEdt { HighlightingSettingsPerFile.getInstance(project).setHighlightingSettingForRoot(psiFile, FileHighlightingSetting.SKIP_INSPECTION) }
    // The frontend's SKIP_INSPECTION comes out on the backend model as the RdHighlightingLevel of
    // the same name.
    assertEquals(RdDaemonSettings(RdHighlightingLevel.SKIP_INSPECTION), daemon.settings.valueOrNull)
    // Exactly one message so far, so the change was reported to the backend once.
    assertEquals(listOf("highlighting level SKIP_INSPECTION"), client.backend.markup.received)

    // Sets the level from the backend side this time.
    client.onEdt { daemon.settings.set(RdDaemonSettings(RdHighlightingLevel.NONE)) }
    assertEquals(FileHighlightingSetting.NONE, client.onEdt { FrontendDaemonHost.getInstance(project).getHighlightingSetting(psiFile) })
    // The frontend takes the backend's level without echoing it back.
    assertEquals(listOf("highlighting level SKIP_INSPECTION"), client.backend.markup.received)

    // A Backend-kind restart is expected to reach the backend as an invalidation.
    client.onEdt { FrontendDaemonHost.getInstance(project).restart(DaemonKind.Backend, "test") }
    // Only the last message is checked, because the level message from earlier is still in the
    // list.
    assertEquals("invalidate all", client.backend.markup.received.last())
    client.stop()
  }

  @Test
  fun `a restart of the frontend's own analysis passes over the open editor's document`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "text")
    val project = client.project()
    val model = client.onEdt { FrontendDaemonHost.getFrontendDaemonModel(project, editor.document)!! }
    // The frontend daemon model has no state until its first restart.
    assertEquals(null, model.state.valueOrNull)
    client.onEdt { FrontendDaemonHost.getInstance(project).restart(DaemonKind.Frontend, "test") }
    // After the Frontend-kind restart the model's state becomes UP_TO_DATE.
    assertEquals(BackendDaemonStateEnum.UP_TO_DATE, model.state.valueOrNull)
    // A Frontend-kind restart sends nothing to the backend.
    assertEquals(emptyList<String>(), client.backend.markup.received)
    client.stop()
  }
}
