package com.jetbrains.thinclient

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.codeWithMe.model.ConsoleViewContentTypeModel
import com.jetbrains.codeWithMe.model.OutputMessage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JComponent
import javax.swing.JPanel

class ThinClientProcessHandlersDetachingManagerTest {
  @Test
  fun `closing the project detaches the running processes, not those that already ended`() {
    val client = TestClient()
    val project = client.project()
    val running = ThinClientFakeProcessHandler(project)
    val ended = ThinClientFakeProcessHandler(project)
    ended.onProcessTerminated(0)

    client.onEdt {
      val event = AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }, Presentation(), "test")
      ActionManager.getInstance().getAction("CloseProject")!!.actionPerformed(event)
    }
    client.terminalState()
    assertTrue(running.isProcessDetached)
    assertFalse(running.isProcessTerminated)
    assertFalse(ended.isProcessDetached)
    assertEquals(0, ended.exitCode)

    // Destroying a handler ends it with -1 instead of detaching it.
    val destroyed = ThinClientFakeProcessHandler(project)
    destroyed.destroyProcess()
    assertEquals(-1, destroyed.exitCode)
    client.stop()
  }

  @Test
  fun `backend output goes to the console with its content type, until the lifetime ends`() {
    val printed = mutableListOf<Pair<String, ConsoleViewContentType>>()
    val console = object : ConsoleView {
      override fun getComponent(): JComponent = JPanel()
      override fun print(text: String, contentType: ConsoleViewContentType) {
        printed += text to contentType
      }
    }
    val output = Signal<OutputMessage>()
    val lifetime = Lifetime.Eternal.createNested()
    output.syncToConsole(lifetime, console)
    output.fire(OutputMessage("Started\n", ConsoleViewContentTypeModel("CONSOLE_ERROR_OUTPUT")))
    lifetime.terminate()
    output.fire(OutputMessage("Ignored\n", ConsoleViewContentTypeModel(null)))
    assertEquals("Started\n", printed.single().first)
    assertEquals("CONSOLE_ERROR_OUTPUT", printed.single().second.attributesKey?.externalName)
  }
}
