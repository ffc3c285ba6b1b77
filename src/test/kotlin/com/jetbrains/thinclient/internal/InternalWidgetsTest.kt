/*
 * Checks two client-side diagnostics: the completion latency record and the write-lock status bar
 * widget. Each test starts an editors client and drives the IDE on the EDT through client.onEdt.
 * It then reads the service's records or the widget's TextPanel, polling with waitFor where the
 * update arrives later, and ends with client.stop().
 */
package com.jetbrains.thinclient.internal

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import com.intellij.openapi.wm.impl.status.TextPanel
import com.jetbrains.rd.ide.model.WriteLockHolderToIndex
import com.jetbrains.rd.ide.model.WriteLockInfo
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color

class InternalWidgetsTest {
  @Test
  fun `the time from typing to the first painted lookup of that editor is recorded as completion latency`() {
    val client = editorsClient()
    val project = client.project()
    val editor = client.openEditor("a.txt", "text")
    val service = ThinClientCompletionLatencyListenerService.getInstance()
    client.console("type x")
    // The pause between typing and the lookup sets a floor of 30 ms that the recorded latency must
    // reach further down.
    Thread.sleep(30)
    // Completion shows its lookup in that editor; an empty list does not count.
    client.onEdt { LookupManagerImpl.getInstance(project).showLookup(LookupImpl(editor, emptyList(), "x")) }
    // A maxLatency of 0 means nothing has been recorded yet, so the empty lookup must leave it at
    // zero.
    assertEquals(0, service.autoPopupRecord.maxLatency)
    client.onEdt { LookupManagerImpl.getInstance(project).showLookup(LookupImpl(editor, listOf(object : LookupElement() {}), "x")) }
    assertTrue(service.autoPopupRecord.maxLatency >= 30, "${service.autoPopupRecord.maxLatency}")
    // The lookup followed typing, so it counts as an auto popup and the manual record stays at 0.
    assertEquals(0, service.manualRecord.maxLatency)
    client.stop()
  }

  @Test
  fun `the write-lock widget of a controlled host shows who holds the backend's write lock, then goes idle`() {
    val client = editorsClient()
    val project = client.project()
    // A controlled host's project has the widget on its status bar, idle.
    val bar = client.onEdt { WindowManager.getInstance().getStatusBar(project) as IdeStatusBarImpl }
    // The status bar already carries the widget before the test makes its own; the idle text ends
    // with two spaces.
    assertEquals("ThinClientWriteLocks: Write lock: ...  ", waitFor { bar.describeWidgets().firstOrNull { it.startsWith("ThinClientWriteLocks") } })
    val factory = ThinClientWriteLocksIndicatorFactory()
    // The widget is created and installed on the project's status bar on the EDT before its panel
    // is read.
    val widget = client.onEdt { factory.createWidget(project).also { it.install(WindowManager.getInstance().getStatusBar(project) as IdeStatusBarImpl) } }
    val panel = widget.getComponent() as TextPanel
    assertEquals("Write lock: ...  ", waitFor { panel.text })
    client.onEdt {
      // The event names two holders, each a name with an index, plus a list of indices; with two
      // holders the widget shows a count in red instead of a name.
      project.frontendProjectSession.protocolModel.writeLockAcquired.fire(
        WriteLockInfo(listOf(WriteLockHolderToIndex("Alexander", 0), WriteLockHolderToIndex("Maria", 1)), listOf(0, 1, 0)))
    }
    assertEquals("2 users", waitFor { panel.text.takeIf { it == "2 users" } })
    assertEquals(Color.RED, panel.foreground)
    client.onEdt { project.frontendProjectSession.protocolModel.writeLockAcquired.fire(WriteLockInfo(listOf(WriteLockHolderToIndex("Alexander", 0)), listOf(0))) }
    // With one holder the name is shown cut to its first seven characters.
    assertEquals("Alexand", waitFor { panel.text.takeIf { it == "Alexand" } })
    // With no further event the widget falls back to the idle text on its own.
    assertEquals("Write lock: ...  ", waitFor { panel.text.takeIf { it.startsWith("Write lock") } })
    // Only the widget created by the test is disposed here.
    client.onEdt { widget.dispose() }
    client.stop()
  }
}
