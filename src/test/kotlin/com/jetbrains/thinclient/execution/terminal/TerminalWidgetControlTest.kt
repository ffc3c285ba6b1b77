/*
 * Checks the view built for a backend terminal model. The view fills its screen and history from
 * the initial state, places the cursor and then consumes that state. Later output from the model
 * is appended to the screen. Text the user types goes back through the model's input signal as
 * bytes.
 */
package com.jetbrains.thinclient.execution.terminal

import com.intellij.execution.ui.ConsoleViewContentType
import com.jediterm.terminal.ui.JediTermWidget
import com.jetbrains.codeWithMe.model.BeTerminalColor
import com.jetbrains.codeWithMe.model.BeTerminalEntry
import com.jetbrains.codeWithMe.model.BeTerminalEntryStyle
import com.jetbrains.codeWithMe.model.BeTerminalLine
import com.jetbrains.codeWithMe.model.BeTerminalOutput
import com.jetbrains.codeWithMe.model.BeTerminalScreenState
import com.jetbrains.codeWithMe.model.BeTerminalWidget
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TerminalWidgetControlTest {
  /**
   * Returns the text of each line in the visible screen buffer; history lines are not included.
   */
  private fun JediTermWidget.screen(): List<String> {
    val screen = terminalTextBuffer.screenBuffer
    return (0 until screen.lineCount).map { screen.getLine(it).text }
  }

  @Test
  fun `a backend terminal shows its screen and output, and sends what the user types`() {
    val client = TestClient()
    client.project()
    val plain = BeTerminalEntryStyle(null, null, 0)
    val red = BeTerminalEntryStyle(BeTerminalColor(1, 0, 0, 0), null, 1)
    val model = BeTerminalWidget(client.backend.projectId)
    // One history line, plus one screen line made of two styled entries that join into "$ make".
    model.initialState.set(BeTerminalScreenState(
      historyLines = listOf(BeTerminalLine(listOf(BeTerminalEntry("earlier", plain)))),
      screenLines = listOf(BeTerminalLine(listOf(BeTerminalEntry("$ ", plain), BeTerminalEntry("make", red)))),
      cursorX = 7, cursorY = 1,
    ))
    val typed = mutableListOf<Byte>()
    // Every byte chunk sent on input is collected so the typed text can be rebuilt below.
    model.input.advise(Lifetime.Eternal) { typed.addAll(it) }

    // getView builds the widget from the model on the EDT; the cast fails if the view is not a
    // JediTermWidget.
    val widget = client.onEdt { model.getView(Lifetime.Eternal) } as JediTermWidget
    assertEquals(listOf("$ make"), widget.screen())
    assertEquals(1, widget.terminalTextBuffer.historyBuffer.lineCount)
    assertEquals(7, widget.terminal.cursorX)
    // The state is used once.
    assertNull(model.initialState.value)

    // The output begins with a newline, so "built" lands on a second screen line.
    model.output.fire(BeTerminalOutput("\nbuilt", ConsoleViewContentType.NORMAL_OUTPUT.name))
    assertEquals(listOf("$ make", "built"), widget.screen())

    widget.typeText("ls\n")
    // The collected bytes decode back to exactly what was typed, newline included.
    assertEquals("ls\n", String(typed.toByteArray()))
    client.stop()
  }
}
