// Stand-in for the terminal library's widget: a component with the terminal's text buffer and
// cursor (headless: nothing is painted); what the user types goes to the terminal's connector.
package com.jediterm.terminal.ui

import com.jediterm.terminal.Terminal
import com.jediterm.terminal.model.TerminalTextBuffer
import javax.swing.JPanel

open class JediTermWidget(private val connector: (ByteArray) -> Unit) : JPanel() {
  val terminalTextBuffer = TerminalTextBuffer()
  val terminal = Terminal()

  /** The user types the text into the terminal. */
  fun typeText(text: String) = connector(text.toByteArray())
}
