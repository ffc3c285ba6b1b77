/*
 * Tests the traffic-light renderer that the platform's contributor extensions make for an editor
 * of a file the backend highlights. The first test adds one error and one warning through the
 * console. It then reads the analyzer status while the backend's daemon state is up to date,
 * suspended, hidden and in local progress. The second test registers a frontend traffic-light
 * extension that reports itself available and checks that its tooltip becomes the reason for
 * suspension. The renderer is built and read on the UI thread.
 */
package com.jetbrains.rdclient.daemon.components

import com.intellij.codeInsight.daemon.impl.SeverityRegistrar
import com.intellij.codeInsight.daemon.impl.TrafficLightRendererContributor
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.io.storage.HeavyProcessLatch
import com.jetbrains.rd.ide.model.BackendDaemonStateEnum
import com.jetbrains.rd.ide.model.HeavyProcessTypeModel
import com.jetbrains.rdclient.daemon.FrontendTrafficLightRendererExtension
import com.jetbrains.rdclient.daemon.markupConsole
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Graphics
import java.awt.Rectangle

/** H3: the traffic light of an editor shows the backend's problems of its file and the state of the backend's analysis. */
class FrontendTrafficLightRendererContributorTest {
  @Test
  fun `the traffic light counts the backend's problems and tells why the backend's analysis is suspended or off`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "val x = y")
    val project = client.project()
    // Error over "y" (8..9) of "val x = y".
    client.markupConsole("backend highlight a.txt 8 9 UNRESOLVED ERROR")
    // Warning over "x" (4..5).
    client.markupConsole("backend highlight a.txt 4 5 UNUSED WARNING")
    val renderer = client.onEdt {
      val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)
      // The first contributor that returns a renderer for this editor and file.
      TrafficLightRendererContributor.EP_NAME.extensionList.firstNotNullOf { it.createRenderer(editor, file) }
    }
    val registrar = SeverityRegistrar.getSeverityRegistrar(project)
    val status = client.onEdt { renderer.getDaemonCodeAnalyzerStatus() }
    assertTrue(status.errorAnalyzingFinished)
    // errorCounts is indexed by the registrar's index of each severity, so each severity's slot is
    // looked up there; ERROR counts 1.
    assertEquals(1, status.errorCounts[registrar.getSeverityIdx(HighlightSeverity.ERROR)])
    // WARNING also counts 1; each severity is counted apart.
    assertEquals(1, status.errorCounts[registrar.getSeverityIdx(HighlightSeverity.WARNING)])

    val daemon = client.onEdt { client.backend.markup.markupsOf("a.txt", ofEditors = false).single().model.daemon }
    client.onEdt {
      // The message, heavy process type and SUSPENDED state are set together on the backend's
      // daemon model.
      daemon.message.value = "Indexing"
      daemon.heavyProcessType.value = HeavyProcessTypeModel.INDEXING
      daemon.state.set(BackendDaemonStateEnum.SUSPENDED)
    }
    val suspended = client.onEdt { renderer.getDaemonCodeAnalyzerStatus() }
    // The backend's message becomes the reason for suspension.
    assertEquals("Indexing", suspended.reasonWhySuspended)
    // The model's INDEXING maps to the platform's Indexing type.
    assertEquals(HeavyProcessLatch.Type.Indexing, suspended.heavyProcessType)
    // No problem counts are reported while the analysis is suspended.
    assertEquals(0, suspended.errorCounts.size)

    client.onEdt { daemon.state.set(BackendDaemonStateEnum.HIDDEN) }
    val hidden = client.onEdt { renderer.getDaemonCodeAnalyzerStatus() }
    // A HIDDEN state is shown as disabled with this fixed reason, not as suspended.
    assertEquals("Code analysis is not supported for this file", hidden.reasonWhyDisabled)

    client.onEdt { daemon.state.set(BackendDaemonStateEnum.IN_PROGRESS_LOCAL) }
    // While the backend runs its local stages, the analysis is not shown as finished.
    assertFalse(client.onEdt { renderer.getDaemonCodeAnalyzerStatus() }.errorAnalyzingFinished)
    client.stop()
  }

  @Test
  fun `an available traffic light extension tells the reason instead of the backend`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "text")
    val project = client.project()
    // The extension lives until this disposable is disposed.
    val disposable = Disposer.newDisposable("test")
    // The extension is registered under the frontend traffic-light extension point's name.
    ExtensionsArea.registerExtension("com.intellij.rdclient.frontendTrafficLightRendererExtension", object : FrontendTrafficLightRendererExtension {
      override fun isAvailable() = true
      override val tooltip = "Waiting for the build"
      override fun paint(c: Component?, g: Graphics?, r: Rectangle?) {}
    }, disposable)
    val status = client.onEdt {
      val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)
      TrafficLightRendererContributor.EP_NAME.extensionList.firstNotNullOf { it.createRenderer(editor, file) }.getDaemonCodeAnalyzerStatus()
    }
    // The extension's tooltip is taken as the reason for suspension.
    assertEquals("Waiting for the build", status.reasonWhySuspended)
    // No disable reason is given, so the renderer treats the file as suspended, not disabled.
    assertNull(status.reasonWhyDisabled)
    // Disposing unregisters the extension before the client stops.
    Disposer.dispose(disposable)
    client.stop()
  }
}
