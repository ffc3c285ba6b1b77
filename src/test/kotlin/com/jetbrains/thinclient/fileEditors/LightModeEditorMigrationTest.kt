/*
 * Checks that when the backend starts serving a project the client opened by itself in light mode,
 * the backend's files take over that project's tabs. lightProject opens a temporary project under
 * a fixed RdProjectId, writes the named files into the client's folder and opens them in local
 * tabs. Each test then calls serveLight with the same id and inspects the single editor window.
 * The first test watches the EDITORS_REOPENED phase on the application bus, both to read tab
 * titles mid-switch and to know when the switch ended. The second test closes a local tab from
 * inside the composite-creation listener.
 */
package com.jetbrains.thinclient.fileEditors

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rdclient.fileEditors.FrontendFileEditorCreationListener
import com.intellij.internal.statistic.SmartModeTransitionPhase
import com.intellij.internal.statistic.SmartModeTransitionPhaseListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.EditorTabTitleProvider
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.setRdProjectId
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.fs.ThinClientVirtualFile
import com.jetbrains.thinclient.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class LightModeEditorMigrationTest {
  /**
   * Queried directly rather than through a manager: the first non-null title any provider gives
   * for the local file shows whether that file still has a tab title.
   */
  private val titleProviders = ExtensionPointName<EditorTabTitleProvider>("com.intellij.editorTabTitleProvider")

  /** The project the client opened itself in light mode, under the id the backend will serve it by, with the folder's files in its tabs. */
  private fun TestClient.lightProject(vararg names: String): Pair<Project, List<VirtualFile>> {
    // The property is set only for the open call and is cleared in finally, so an open that throws
    // does not leave it set for what runs next.
    System.setProperty("idea.ij.light", "true")
    val project = try {
      runBlocking {
        // The id is attached in beforeInit, so the project carries it from initialisation on;
        // "light:1" must equal the id each test passes to serveLight.
        ProjectManagerEx.getInstanceEx().openProjectAsync(Files.createTempDirectory("light"), OpenProjectTask { beforeInit = { it.setRdProjectId(RdProjectId("light:1")) } })
      }!!
    }
    finally {
      System.clearProperty("idea.ij.light")
    }
    // The backend's tabs of a light project are made ahead of their windows, which asynchronous tab creation allows.
    Registry.get("rdclient.frontend.async.editor.composite.load").setValue("true")
    // Each file holds its name up to the first dot, e.g. "a.txt" holds "a"; the assertions on "a"
    // and "aunsaved " rest on this. The !! fails the test if the local file system cannot find the
    // written file.
    val files = names.map { name -> Files.writeString(folder.resolve(name), name.substringBefore('.')).let { LocalFileSystem.getInstance().findFileByNioFile(it)!! } }
    // Files are opened in argument order, so "b.txt" is opened last; the first test expects it to
    // still be the selected tab after the switch.
    onEdt { files.forEach { (FileEditorManager.getInstance(project) as FileEditorManagerImpl).openFile(it, null, FileEditorOpenOptions()) } }
    return project to files
  }

  @Test
  fun `the backend's files take the light project's tabs, with their unsaved text`() {
    val client = editorsClient()
    val (project, files) = client.lightProject("a.txt", "b.txt")
    val oldDocument = FileDocumentManager.getInstance().getDocument(files[0])!!
    // Inserting at offset 1 of "a" gives "aunsaved ", which exists only in memory and must
    // reappear in the backend's editor.
    client.onEdt { oldDocument.insertString(1, "unsaved ") }
    val titlesDuring = mutableListOf<String?>()
    val finished = CountDownLatch(1)
    // Listens for phase start and end, which may come from a thread other than the test thread;
    // the latch hands the end over to the test.
    ApplicationManager.getApplication().messageBus.connect().subscribe(SmartModeTransitionPhaseListener.TOPIC, object : SmartModeTransitionPhaseListener {
      override fun phaseStarted(phase: SmartModeTransitionPhase) {
        // While the editors are being reopened, the local tab still exists, so exactly one title,
        // "a.txt", is expected here.
        if (phase == SmartModeTransitionPhase.EDITORS_REOPENED) titlesDuring += titleProviders.extensionList.firstNotNullOfOrNull { it.getEditorTabTitle(project, files[0]) }
      }

      override fun phaseFinished(phase: SmartModeTransitionPhase) {
        if (phase == SmartModeTransitionPhase.EDITORS_REOPENED) finished.countDown()
      }
    })

    // Serving the same id makes the backend take over the light project.
    client.onEdt { client.backend.serveLight(RdProjectId("light:1")) }

    // A false result after 10 seconds means the reopen phase never finished, which fails the test.
    assertTrue(finished.await(10, TimeUnit.SECONDS))
    val window = (FileEditorManager.getInstance(project) as FileEditorManagerImpl).windows.single()
    val composites = client.onEdt { window.allComposites }
    assertEquals(listOf("a.txt", "b.txt"), composites.map { it.file.name })
    // Every tab now holds a remote file, and the order a.txt, b.txt is kept.
    assertTrue(composites.all { it.file is ThinClientVirtualFile })
    assertEquals("b.txt", client.onEdt { window.selectedComposite?.file?.name })
    // Polls because the backend's editors are loaded asynchronously, so the composite may still be
    // empty at first.
    val editor = waitFor { (composites[0].allEditors.singleOrNull() as? TextEditor)?.editor }
    // The unsaved insertion moved into the backend's document.
    assertEquals("aunsaved ", editor.document.text)
    // The local document let its changes go and may be written again.
    assertEquals("a", oldDocument.text)
    assertTrue(oldDocument.isWritable)
    assertEquals(listOf<String?>("a.txt"), titlesDuring)
    // Once the switch is over, no provider titles the old local file any more.
    assertNull(titleProviders.extensionList.firstNotNullOfOrNull { it.getEditorTabTitle(project, files[0]) })
    client.stop()
  }

  @Test
  fun `a tab closed while the backend's tabs are made is not reopened`() {
    val client = editorsClient()
    val (project, files) = client.lightProject("a.txt", "b.txt")
    val manager = FileEditorManager.getInstance(project) as FileEditorManagerImpl
    val window = manager.windows.single()
    // Collects the disposable of each composite made for a.txt, so the test can check it was
    // thrown away.
    val made = mutableListOf<Disposable>()
    project.messageBus.connect().subscribe(FrontendFileEditorCreationListener.TOPIC, object : FrontendFileEditorCreationListener {
      override fun onNewCompositeCreated(session: ClientProjectSession, file: VirtualFile, compositeId: RdFileEditorCompositeId, creationStacktrace: String, compositeDisposable: Disposable) {
        // The user closes the local tab of a.txt while its backend tab is being made.
        if (file.name == "a.txt") manager.closeFile(files[0], window).also { made += compositeDisposable }
      }
    })

    client.onEdt { client.backend.serveLight(RdProjectId("light:1")) }

    // Polls until every tab holds a remote file, so the switch has finished before counting tabs.
    val composites = waitFor { window.allComposites.takeIf { tabs -> tabs.all { it.file is ThinClientVirtualFile } } }
    assertEquals(listOf("b.txt"), composites.map { it.file.name })
    // single() also asserts that exactly one composite was made for a.txt; it must be disposed
    // instead of being shown.
    assertTrue(Disposer.isDisposed(made.single()))
    client.stop()
  }
}
