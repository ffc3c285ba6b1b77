// Stand-in for the protocol model of a backend terminal shown on the frontend: the screen's state
// when the widget opens, the output the backend sends, and the input the frontend sends back.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

/** A colour: an index of the palette, or (when the index is negative) red, green and blue. */
data class BeTerminalColor(val index: Int, val r: Int, val g: Int, val b: Int)

/** Bit i of the mask is the i-th style option. */
data class BeTerminalEntryStyle(val foreground: BeTerminalColor?, val background: BeTerminalColor?, val optionsMask: Int)

data class BeTerminalEntry(val text: String, val style: BeTerminalEntryStyle)

data class BeTerminalLine(val entries: List<BeTerminalEntry>)

data class BeTerminalScreenState(val historyLines: List<BeTerminalLine>?, val screenLines: List<BeTerminalLine>, val cursorX: Int, val cursorY: Int)

/** Text the backend's process wrote, and the name of its console content type. */
data class BeTerminalOutput(val text: String, val contentType: String)

class BeTerminalWidget(val projectId: RdProjectId) : BeControl() {
  val initialState = Property<BeTerminalScreenState?>(null)
  val output = Signal<BeTerminalOutput>()
  val input = Signal<List<Byte>>()
}
